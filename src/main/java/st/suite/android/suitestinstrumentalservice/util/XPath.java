/*
 * Parses an XPath string into steps, lets callers add attribute conditions to a step, and writes
 * the path back with those conditions merged into the step. Builder splits the path on "/" and
 * makes one XPathElement per step. Each element splits its step into a name, index predicates and
 * attribute predicates. build joins the steps' toString output with "/" into an immutable XPath.
 * Condition values are URL-encoded as UTF-8 before they are written.
 */
package st.suite.android.suitestinstrumentalservice.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XPath
{
  private final String xPath;

  public static class Builder
  {
    public static final String DEFAULT_XPATH = "//*";

    private final String xPath;
    private final List<XPathElement> elements = new ArrayList<>();
    private static final Pattern XPATH_SEGMENTS = Pattern.compile("(.[^\\[]*)");

    public Builder(String xPath)
    {
      this.xPath = TextUtils.isEmpty(xPath) ? DEFAULT_XPATH : xPath;
      final String[] stringElements = this.xPath.split(Pattern.quote("/"), -1);

      Log.debug("XPath builder, elements found: " + stringElements.length + " in path : " + this.xPath);

      for (String stringElement : stringElements)
      {
        elements.add(new XPathElement(XPATH_SEGMENTS, stringElement));
      }
    }

    public XPath build()
    {
      StringBuilder sb = new StringBuilder();
      int i = 0;

      for (XPathElement xPathElement : elements)
      {
        // Puts "/" before every element except the first. This mirrors the split, so the leading
        // empty steps bring back "//".
        if (i++ != 0)
        {
          sb.append("/");
        }
        sb.append(xPathElement);
      }

      return new XPath(sb.toString());
    }

    @Nullable
    public XPathElement getLastElement()
    {
      return elements.size() > 0 ? elements.get(elements.size() - 1) : null;
    }

    public static class XPathElement
    {
      /**
       * Matches a whole segment made only of digits in brackets, such as [3] or [].
       */
      private static final Pattern INDEX_PATTERN = Pattern.compile("\\[([0-9]*)\\]");
      private static final Pattern ATTRIBUTE_KEY_VALUE = Pattern.compile("([a-zA-Z0-9_\\-]*)=\"([^\"]*)\""); // like: title="Submission"
      /**
       * A marker kept in parts that shows where the merged conditions predicate is written.
       */
      private static final String ORIGINAL_CONDITIONS = "ORIGINAL_CONDITIONS";

      private String name;
      private List<String> parts = new ArrayList<>();
      /**
       * Insertion order sets the output order. Adding an existing key replaces its condition but
       * keeps the key's original position.
       */
      private Map<String, Condition> conditions = new LinkedHashMap<>();

      XPathElement(Pattern xpathSegments, String stringElement)
      {
        final Matcher m = xpathSegments.matcher(stringElement);
        Log.debug("new xpath element: " + stringElement);
        boolean conditionsFoundInOriginalXPath = false;

        while (m.find())
        {
          Log.debug("new xpath element, group(0): " + m.group(0));

          // Only the first segment can start without "[", so name is the leading tag. It stays
          // null for an empty step or one that starts with "[".
          if (!m.group(0).startsWith("["))
          {
            Log.debug("new xpath element, is name");
            name = m.group(0);

          } else if (isIndex(m.group(0)))
          {
            Log.debug("new xpath element, is index");
            parts.add(m.group(0));

          } else
          {
            Log.debug("new xpath element, is condition");
            parts.add(ORIGINAL_CONDITIONS);
            // Only key="value" pairs matched by ATTRIBUTE_KEY_VALUE survive into conditions. Any
            // other text in the predicate is not kept.
            joinConditions(m.group(0));
            conditionsFoundInOriginalXPath = true;
          }
        }

        if (!conditionsFoundInOriginalXPath)
        {
          // With no predicate of its own, the marker goes last, so added conditions follow the
          // name and any index.
          parts.add(ORIGINAL_CONDITIONS);
        }

        Log.debug("XPath builder new element, name: " + name + ", parts : " + parts.size());
      }

      private boolean isIndex(String part)
      {
        return INDEX_PATTERN.matcher(part).matches();
      }

      public void addCondition(String key, Condition condition)
      {
        conditions.put(key, condition);
      }

      public void addCondition(String key, int value)
      {
        conditions.put(key, new Condition(String.valueOf(value)));
      }

      public void addCondition(String key, String value)
      {
        conditions.put(key, new Condition(value));
      }

      public void joinConditions(String joinConditions)
      {
        Log.debug("xpath element, join condition: " + joinConditions);
        final Matcher m = ATTRIBUTE_KEY_VALUE.matcher(joinConditions);
        while (m.find())
        {
          // Parsed values go through Condition, so they are URL-encoded again. For example, "a b"
          // becomes "a+b".
          conditions.put(m.group(1), new Condition(m.group(2)));
        }
      }

      @Override
      public String toString()
      {
        StringBuilder sb = new StringBuilder();
        if (name != null)
        {
          sb.append(name);
        }

        for (String part : parts)
        {
          if (ORIGINAL_CONDITIONS.equals(part))
          {
            // Writes every condition inside a single pair of brackets. For example, text "OK" and
            // id "x" with the default operators give [@text="OK" and @id="x"].
            if (conditions.size() > 0)
            {
              sb.append("[");
              int i = 1;
              for (Map.Entry<String, Condition> e : conditions.entrySet())
              {
                Condition c = e.getValue();
                if (c.isFirst)
                {
                  sb.append("(");
                }
                sb.append("@").append(e.getKey()).append(c.operator).append("\"").append(c.value).append("\"");
                if (c.isLast)
                {
                  sb.append(")");
                }
                // Each entry's own logicalOperator joins it to the next entry, so the last entry's
                // operator is never written.
                if (i++ != conditions.entrySet().size())
                {
                  sb.append(c.logicalOperator);
                }
              }

              sb.append("]");
            }
          } else
          {
            sb.append(part);
          }
        }

        return sb.toString();
      }
    }

    public static class Condition
    {
      public static final String LOP_AND = " and ";
      public static final String LOP_OR = " or ";
      /**
       * The defaults are the comparison "=" and the joiner " and ". isFirst and isLast add "(" and
       * ")" around a group.
       */
      public String operator = "=";
      public String value;
      public boolean isFirst;
      public boolean isLast;
      public String logicalOperator = LOP_AND;

      public Condition(String value)
      {
        setValue(value);
      }

      public Condition(String value, String operator)
      {
        setValue(value);
        this.operator = operator;
      }

      public Condition(String value, String logicalOperator, boolean isFirst, boolean isLast)
      {
        setValue(value);
        this.logicalOperator = logicalOperator;
        this.isFirst = isFirst;
        this.isLast = isLast;
      }

      public Condition(String value, boolean isFirst, boolean isLast)
      {
        setValue(value);
        this.isFirst = isFirst;
        this.isLast = isLast;
      }

      private void setValue(String value)
      {
        try
        {
          // Uses form encoding, so a space becomes "+" and "/" becomes "%2F" in the written value.
          this.value = URLEncoder.encode(value, "UTF-8");

        } catch (UnsupportedEncodingException e)
        {
          // If encoding fails, value stays null.
          Log.error("UnsupportedEncodingException, UTF-8 is not known !? " + e.getMessage());
        }
      }
    }
  }

  /**
   * Private, so Builder.build is the only way to create one.
   */
  private XPath(String xPath)
  {
    this.xPath = xPath;
  }

  @Override
  public String toString()
  {
    return xPath;
  }
}
