/*
 * Writes messages to Android logcat, using the current thread name as the tag. It also keeps a
 * shared, bounded history of socket exchange messages as breadcrumbs. The history is held newest
 * first and capped at 50 entries, and inspectMove messages are left out. The socket methods do
 * both jobs: they log the message and then record a timestamped breadcrumb. Callers read the
 * history through getSocketHistory.
 */
package st.suite.android.suitestinstrumentalservice.util;

import android.support.annotation.NonNull;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import st.suite.android.comm.http.model.SentryRequest;
import st.suite.android.suitestinstrumentalservice.communication.model.response.Response;

/**
 * Log util
 * Provides LogCat logging and socket exchange backtrace
 */
public class Log
{
  /**
   * Static and shared by every caller. A concurrent deque lets socket threads add entries while
   * another thread reads them.
   */
  private static ConcurrentLinkedDeque<SentryRequest.Breadcrumbs.Breadcrumb> socketHistory =
      new ConcurrentLinkedDeque<>();

  public static void socket(final String jsonMessage)
  {
    debug(jsonMessage);

    // The timestamp is taken when the message is logged, so entries already in the deque run from
    // newest to oldest.
    addSocketHistory(new SentryRequest.Breadcrumbs.Breadcrumb(System.currentTimeMillis(), jsonMessage));
  }

  public static void socket(final String jsonMessage, final Response response)
  {
    debug(jsonMessage);

    addSocketHistory(new SentryRequest.Breadcrumbs.Breadcrumb(System.currentTimeMillis(), response));
  }

  public static void socketError(final String jsonMessage, @NonNull
      final Throwable throwable)
  {
    error(jsonMessage, throwable);

    addSocketHistory(new SentryRequest.Breadcrumbs.Breadcrumb(System.currentTimeMillis(), jsonMessage + " "
        + throwable.getMessage()));
  }

  /**
   * Keep short history of last executed requests
   */
  private static void addSocketHistory(SentryRequest.Breadcrumbs.Breadcrumb messageToLog)
  {
    //Skip inspectMove messages
    if (messageToLog.message != null && messageToLog.message.contains("\"type\":\"inspectMove\""))
    {
      return;
    }

    // The new entry goes on the head and the oldest is dropped from the tail. This keeps the deque
    // ordered newest first with at most 50 entries.
    socketHistory.addFirst(messageToLog);

    if (socketHistory.size() > 50)
    {
      socketHistory.removeLast();
    }

  }

  public static Deque<SentryRequest.Breadcrumbs.Breadcrumb> getSocketHistory()
  {
    // Returns the live deque itself, so the caller sees later additions and any change the caller
    // makes affects the stored history.
    return socketHistory;
  }

  public static void debug(final String message)
  {
    android.util.Log.d(Thread.currentThread().getName(), message);
  }

  /**
   * Log some large string split into multiple chunks
   */
  public static void debugLong(String stringToLog)
  {
    final int maxLogSize = 1500;

    // Logs one more chunk than the number of full chunks. For 3200 characters this gives i = 0..2,
    // which logs 0-1500, 1500-3000 and 3000-3200.
    for (int i = 0; i <= stringToLog.length() / maxLogSize; i++)
    {
      final int start = i * maxLogSize;
      final int end = Math.min(stringToLog.length(), (i + 1) * maxLogSize);

      android.util.Log.d(Thread.currentThread().getName(), stringToLog.substring(start, end));
    }
  }

  /**
   * Indent and split the xml string into multiple lines
   */
  public static void debugXML(String xmlHierarchyDump)
  {
    // Index 0 holds any text before the first "<", which the loop below skips.
    String[] elements = xmlHierarchyDump.split("<");
    StringBuilder prefix = new StringBuilder();

    for (int i = 1; i < elements.length; i++)
    {
      debug(prefix + "<" + elements[i]);

      // Indents by two spaces when the next piece opens a tag, and outdents after printing a
      // closing tag. For "<a><b></b></a>" it prints "<a>", "  <b>", "  </b>" and then "</a>".
      if (i + 1 < elements.length)
      {
        String next = elements[i + 1];
        if (!next.startsWith("/"))
        {
          prefix.append("  ");
        }

        if (elements[i].startsWith("/"))
        {
          prefix.delete(0, 2);
        }
      }
    }
  }

  public static void error(final String message, final Throwable exception)
  {
    android.util.Log.e(Thread.currentThread().getName(), message, exception);
  }

  public static void error(final String message)
  {
    android.util.Log.e(Thread.currentThread().getName(), message);
  }

  public static void error(Throwable throwable)
  {
    // Uses a fixed tag and an empty message, so only the throwable and its stack trace carry the
    // information.
    android.util.Log.e("Suitest WS service", "", throwable);
  }

  public static void warning(final String message)
  {
    android.util.Log.w(Thread.currentThread().getName(), message);
  }

  public static void showAllSuperClasses(Object object)
  {
    Class<?> currentClass = object.getClass();

    // Walks from the runtime class up through Object, whose superclass is null.
    while (currentClass != null)
    {
      debug("SuperClass: " + currentClass.getName());
      currentClass = currentClass.getSuperclass();
    }
  }
}
