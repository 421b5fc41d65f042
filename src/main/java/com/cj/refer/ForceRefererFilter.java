/*
 * Lets a servlet request through only when its referer header passes the configured checks, and
 * otherwise redirects it. doFilter reads the referer patterns, the redirect target and the
 * exclusion list from the stored FilterConfig, then forwards the request along the chain or
 * redirects it. checkRef tests the header against each space-separated regular expression, and
 * excluded looks the request URI up in a comma-separated list. The configuration comes from init
 * or setFilterConfig and must be set before doFilter can forward anything.
 */
package com.cj.refer;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Description: Servlet filter that lets requests through only if they carry a referer header matching one of
 * the configured patterns. If the referer is missing or doesn't match, the client is redirected to the configured
 * resource. If either the referer patterns or the redirect target is not configured, all requests pass through.
 ********************************************************************************************************************************************/
public class ForceRefererFilter implements Filter, ForceRefererFilterInterface 
{
    /** initialisation */
    private boolean            no_init = true; 

    /** filter configuration */
    private FilterConfig       config = null;  

    /** init parameter naming the resources that skip referer checking */
    private static final String EXCLUDE = "exclude";


    /**
     * Filter code for controlling request with referers 
     * 
     *    @param request  Servlet request
     *    @param response Servlet response
     *    @param chain    Filter chain
     */
      
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException
    {
        // Without a configuration the method returns without calling the chain, so the request
        // goes no further and no redirect is sent.
        if (config == null) return;

        HttpServletRequest  httpreq = (HttpServletRequest)  request;
        HttpServletResponse httpres = (HttpServletResponse) response;
        
        final String  refer = config.getInitParameter(REFERER);
        final String  redir = config.getInitParameter(REDIRECT);
        // Servlet header lookup ignores case, so a Referer header is found through the same
        // lowercase name used for the init parameter.
        final String  refHeader = httpreq.getHeader(REFERER);

        if (refer == null || redir == null) {                                //can't be usable - just let the calling code through
            chain.doFilter(request, response);
        } else if (excluded(httpreq.getRequestURI())) {                      //pass excluded request resources through
            chain.doFilter(request, response);
        } else if (refHeader == null) {                                      //send redirect regardless
            httpres.sendRedirect(redir);
        } else if (!checkRef(refHeader, refer)) {                            //send redirect if referer header doesn't match allowed pattern(s)
            httpres.sendRedirect(redir);
        } else {             
            chain.doFilter(request, response);
        }                                                                    //only one remaining case - send the request through
    }


    /**
     * This method checks if reference patterns match the referer header
     *
     *    @param ref    Referer header value
     *    @param refer  A space-separated string of patterns
     *
     *    @return       Status of the pattern match; true = match found, false = no pattern match
     */
    private boolean checkRef(final String ref, final String refer)
    {
        int i = 0;
        // Patterns are split on single spaces; a value holding only spaces gives no tokens, so the
        // method returns false and the caller redirects.
        final StringTokenizer tok = new StringTokenizer(refer, " ");

        while (tok.hasMoreTokens()) {
            final String exp = tok.nextToken();
            // Each token is compiled again on every call, and a token that is not a valid regular
            // expression throws PatternSyntaxException out of doFilter.
            final Pattern p = Pattern.compile(exp);
            final Matcher m = p.matcher(ref);

            // matches() needs the whole header to fit the pattern: with patterns "a.* b.*" and
            // header "bx", the first fails, the second matches, and the loop stops with i set to
            // 1.
            if (m.matches()) {
                i = 1;
                break;
            }
        }

        return (i == 0)? false: true;                       
    }



   /**
    * Set filter configuration, only if the filter has not been initialized yet
    * 
    *    @param cfg Filter configuration
    */
    public void setFilterConfig(final FilterConfig cfg)
    {
        // Once init or a first setFilterConfig call clears this instance's no_init, later
        // setFilterConfig calls change nothing.
        if (no_init) {
            config = cfg;
            no_init = false;
        }
    }



   /**
    * Initialize filter parameters
    *
    *    @param cfg  Filter configuration
    */
    public void init(final FilterConfig cfg) throws ServletException
    {
        // Unlike setFilterConfig, init always replaces the stored configuration, whatever the flag
        // holds.
        config = cfg;
        no_init = false;                             //stop further updates
    }


    /**
     *  No-op overload; the argument is ignored
     *
     *    @param excluded  Ignored
     */
    public void setFilterConfig(final String excluded)
    {
        return;                                      //stub implementation
    }



   /**
    * Get filter configuration parameters
    *
    *    @return FilterConfig object
    */
    public FilterConfig getFilterConfig() { return config; }



   /**
    * Nothing to release
    */
    public void destroy() 
    {
    }



   /**
    * Determine if the requested resource is excluded from referer checking
    *
    *    @param  name Request name
    *    @return true if the resource is excluded, false if not
    */
    private boolean excluded(final String name)
    {
        String elist;

        if ((elist = config.getInitParameter(EXCLUDE)) != null) {  //commas around every entry so only whole entries match
            elist = ("," + elist + ",").replaceAll("\\s*,\\s*", ",");
        }	  

        // A null URI or a missing exclude parameter means nothing is excluded; exclude "/a, /b/c"
        // becomes ",/a,/b/c,", and URI "/b/c" is found there as ",/b/c,", so it is excluded, but
        // "/c" is not.
        return (name == null || elist == null)? false: (elist.indexOf("," + name + ",") >= 0);
    }

}
