/*
 * Profile decoded from JSON: language name, n-gram counts and per-length totals.
 */
package creek.kaishotech.org;

import java.util.HashMap;

public class LangProfile{
    public String name = null;
    public HashMap<String, Integer> freq = new HashMap<String, Integer>();
    public int n_words[] = new int[3];
}
