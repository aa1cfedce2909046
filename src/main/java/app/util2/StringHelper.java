/*
 * Static string helpers: regex match and group extraction, key=value splitting,
 * whitespace-stripped lookups in HashMap view tags, file names from paths, substrings around the
 * last token, and literal first or last replacement. Also list splitting on regex delimiters or on
 * ", " inside braces. The methods share no state and each works only from its arguments.
 */
package app.util2;

import android.util.AttributeSet;
import android.view.View;

import com.obrolio.entities.DataType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringHelper {

    public static boolean verbose = false;

    public static boolean enabled = true;

    /**
     * Collects the first group of every match of the regex in the value.
     */
    public static List findAllGroups(String regex, String value) {
        // Returns an empty list when nothing matches. Unlike regexGroupAt and findAllGroupsOrNull
        // there is no fallback to the whole match, so the regex must define at least one group.
        List<String> selectedClicks = new ArrayList();

        Pattern pattern = null;
            pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(value);
            while (matcher.find()) {
                selectedClicks.add(matcher.group(1));
            }
        return selectedClicks;
    }

    /**
     * True only when obj is a HashMap holding a non-null value for key.
     */
    public static boolean hasMapKey(String key, Object obj) {
        if(obj == null || !(obj instanceof HashMap))
            return false;
        if(((HashMap) obj).get(key) == null)
            return false;
        return true;
    }
    /**
     * Splits at the first '=' only. For example, "a=b=c" gives ("a", "b=c") and "a=" gives ("a",
     * ""); returns null when there is no '='.
     */
    public static AbstractMap.SimpleEntry splitKeyValue(String str){
        if(!str.contains("="))
            return null;

        String[] arr = str.split("=", 2);
        return new AbstractMap.SimpleEntry(arr[0], arr[1]);
    }

    /**
     * Removes every whitespace character, not just the ends, so " in t " gives "int"; returns null
     * for a missing key or a non-HashMap.
     */
    public static String getMapValueTrimmed(String key, Object obj) {
        if(obj == null || !(obj instanceof HashMap))
            return null;
        if(((HashMap) obj).get(key) == null)
            return null;
        String value = ((HashMap) obj).get(key).toString();
        if(value == null)
            return null;
        return value.replaceAll("\\s", "");
    }

    /**
     * Falls back to defVal only when the tag has no gn:dataType entry; if the entry exists, the
     * result is whatever getDataTypeByValue returns for the stripped text.
     */
    public static DataType getDataType(View view, DataType defVal) {
        String type = StringHelper.getMapValueTrimmed("gn:dataType", view.getTag());
        if(type != null) {
            return DataType.getDataTypeByValue(type);
        } return defVal;
    }
    /**
     * Backslashes become slashes only to find the index. The substring is taken from the original
     * string, which still lines up because the replacement keeps the length. For example,
     * "C:\a\b.txt" gives "b.txt".
     */
    public static String getFileName(String localResource){
        String fileName;
        int index = localResource.replaceAll("\\\\","/").lastIndexOf("/");
        if(index>=0){
            fileName = localResource.substring(index+1);
        } else {
            fileName = localResource;
        }
        return fileName;
    }

    public static String substringAroundLast(String token, boolean left, String value){
        return substringAroundLastExt(token, left, value, false);
    }
    /**
     * Returns null when the token is absent. The right side skips one character past the index, so
     * the token is expected to be a single character. For value "a/b/c" with "/", left gives "a/b"
     * and right gives "c"; with includeToken, "a/b/" and "/c".
     */
    public static String substringAroundLastExt(String token, boolean left, String value, boolean includeToken){
        String sub = null;
        int index = -1;
        index =value.lastIndexOf(token);
        String str = value;
        if(index!=-1) {
            if(left){
                if(includeToken)
                    sub = str.substring(0, 1+ index);
                else
                    sub = str.substring(0, index);
            }else{
                if(includeToken)
                    sub = str.substring(index);
                else
                    sub =str.substring(1+ index);
            }
        } return sub;
    }

    /**
     * Index counts matches from zero. For example, regex "(\d+)" on "a1b22c333" with index 1 gives
     * "22"; returns "" when there are fewer matches than that.
     */
    public static String regexGroupAt(String regex, String value, int index) {
        List selectedClicks = new ArrayList();

        String item = "";
        Pattern pattern = null;
        pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(value);
        int cnt = 0;
        while (matcher.find()) {
            if(cnt == index) {
                // falls back to the whole match when the regex has no group
                try {
                    item = matcher.group(1);
                } catch(Exception e) {
                    item = matcher.group(0);
                }
                break;
            }
            cnt = cnt + 1;
        }
        return item;
    }

    /**
     * Returns null instead of throwing when index is out of range.
     */
    public static String elementAt(String[] pars, int index) {
        String str = null;
        try {
            str = pars[index];
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
        return str;
    }

    /**
     * The delimiter is a regex. With no match the whole input is a single item; otherwise
     * String.split drops trailing empty items, so "a,b,," with "," gives [a, b].
     */
    public static ArrayList splitToList(String items, String delimiter) {
        if(!Pattern.compile(delimiter).matcher(items).find())
        {
            ArrayList list = new ArrayList();
            list.add(items);
            return (list);
        }
        ArrayList<String> itemsList = new ArrayList<String>(Arrays.asList(items.split(delimiter)));
        return itemsList;
    }

    /**
     * Strips every brace, then splits only at ", ". For example, "{k=v, k2=v2}" gives ["k=v",
     * "k2=v2"]; commas without a following space stay inside items.
     */
    public static ArrayList parseBracedList(String items) {
        String rx = "\\|\\|\\|";
        String item = items.replace("{", "").replace("}", "").replace(", ", "|||");
                ArrayList<String> itemsList = new ArrayList<String>(Arrays.asList(item.split(rx)));
        return itemsList;
    }

    /**
     * Writes one name=value line per attribute, then removes the final newline.
     */
    public static String attributesToString(AttributeSet attrs) {
        String item = "";
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            item += attrs.getAttributeName(i) + "=" + attrs.getAttributeValue(i) + "\n";
        }
        return replaceLast(item, "\n", "");
    }

    /**
     * Returns one star per character, and "" for null.
     */
    public static String maskWithStars(String source) {

        String value = "";
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                value += "*";
            }
        }
        return value;
    }
    public static String removeIdPrefix(String str){
        return str.replace("@+id/", "");
    }
    /**
     * Literal, not regex, replacement of the first occurrence only; returns str unchanged when sub
     * is absent.
     */
    public static String replaceFirst(String str, String sub, String replacement){
        int pos = str.indexOf(sub);
        if(pos == -1)
            return str;
        String leftStr = str.substring(0, pos);
        String rightStr = str.substring(pos + sub.length());
        return leftStr + replacement + rightStr;
    }
    public static String removeFirstBracket(String str){
        return replaceFirst(str, "[", "");
    }
    /**
     * Same as replaceFirst but for the last occurrence.
     */
    public static String replaceLast(String str, String sub, String replacement){

        int pos = str.lastIndexOf(sub);
        if(pos == -1)
            return str;
        String leftStr = str.substring(0, pos);
        String rightStr = str.substring(pos + sub.length());
        return leftStr + replacement + rightStr;
    }
    public static String removeLastBracket(String str){
        return replaceLast(str, "]", "");
    }

    /**
     * Returns null rather than an empty list when nothing matches; uses the whole match when the
     * regex has no group 1.
     */
    public static ArrayList findAllGroupsOrNull(String regex, String value) {
        ArrayList list = null;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) {
            if(list == null)
                list = new ArrayList();
            try {
                list.add(matcher.group(1));
            } catch(Exception e) {
                list.add(matcher.group(0));
            }
        }
        return list;
    }
    // Splits around the character at idx, which is left out of both parts.
    public static String[] splitAt(String str, int idx){
        // Returns null for an index outside the string. For example, "key:val" at 3 gives ["key",
        // "val"].
        if(idx<0 || idx>=str.length())
            return null;
        String[] result2 = {str.substring(0, idx), str.substring(1+idx) };
        return result2;
    }
    public static String[] split(String str, String delim){
        // delim is a regex, so characters such as "|" or "." must be escaped.
        return str.split(delim);
    }

    /**
     * The whole string must match, not just a part of it.
     */
    public static Boolean matchesRegex(String regex, String string){
        Pattern pattern = Pattern.compile(regex);

        java.util.regex.Matcher matcher = pattern.matcher(string);

        Boolean result = matcher.matches();
        return result;
    }
    /**
     * Returns null when the text is not a well-formed URL.
     */
    public static String getUrlHost(String url){
        URL url2 = null;
        try {
            url2 = new URL(url);
            return url2.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;

    }
}
