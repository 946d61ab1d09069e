package acr.browser.lightning.avd.network.utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A class that takes MIME filters and returns whether a given MIME is accepted by any of filters.
 *
 * It supports wildcards through pattern matching.
 */
public class MimeFilter
{
    private ArrayList<Pattern> mFilter;

    public MimeFilter()
    {
        mFilter = new ArrayList<>();
    }

    /**
     * Adds filters to this MimeFilter.
     * @param mime The filter that may contain wildcards
     */
    public void addFilter(String ...mime)
    {
        for (String m: mime)
        {
            m = m.trim();
            // Only '*' is translated. Other regex characters such as '.' or '+' keep their regex
            // meaning.
            m = m.replace("*", ".*");
            mFilter.add(Pattern.compile(m));
        }
    }

    /**
     * Empties the filter list
     */
    public void clear() {
        mFilter.clear();
    }

    /**
     * A method to know whether the given MIME matches any of the filters
     * @param mime the MIME that is checked against filters
     * @return true if the MIME matched any of the filters else false
     */
    public boolean match(String mime)
    {
        if (mime == null) {
            return false;
        }
        for (Pattern mimeType: mFilter)
        {
            // matches() must cover the whole MIME string, not just part of it.
            if (mimeType.matcher(mime).matches()) {
                return true;
            }
        }
        return false;
    }
}
