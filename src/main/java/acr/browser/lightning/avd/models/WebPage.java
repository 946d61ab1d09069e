/*
 * One page in a doubly linked browsing history, with its URL, links to the previous and next
 * pages, and the time it was created. The array constructor rebuilds a chain from an array whose
 * first entry is the newest page. getHistoryArray walks the previous links and builds that same
 * newest-first array, so the URLs round-trip but the timestamps do not.
 */
package acr.browser.lightning.avd.models;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class WebPage
{
    private String url;
    private WebPage previous;
    private WebPage next;
    private long timestamp;

    public WebPage(String url, WebPage previous, WebPage next)
    {
        this.url = url;
        this.previous = previous;
        this.next = next;
        this.timestamp = System.currentTimeMillis();
    }

    public WebPage(String[] urlArray)
    {
        if(urlArray == null || urlArray.length == 0)
        {
            Timber.w("History is empty or null");
            // A null or empty array leaves every field unset: url is null, there are no links and
            // the timestamp is 0.
            return;
        }

        this.url = urlArray[0];
        this.previous = null;
        this.next = null;
        this.timestamp = System.currentTimeMillis();

        WebPage current = this;
        for(int i=1; i<urlArray.length; i++)
        {
            // Each older page gets the newer one as its next, so the chain links both ways.
            current.previous = new WebPage(urlArray[i], null, current);
            current = current.previous;
        }

        Timber.d("Restored history, depth: " + urlArray.length);
    }

    public WebPage getPrevious()
    {
        return previous;
    }

    public WebPage getNext()
    {
        return next;
    }

    public void setNext(WebPage next)
    {
        this.next = next;
    }

    public String getUrl()
    {
        return url;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * A method used to get the whole history starting from the current URL in a string array
     */
    public String[] getHistoryArray()
    {
        List<String> urls = new ArrayList<>();

        WebPage current = this;
        while (current!=null)
        {
            urls.add(current.url);
            current = current.previous;
        }

        return urls.toArray(new String[0]);
    }
}
