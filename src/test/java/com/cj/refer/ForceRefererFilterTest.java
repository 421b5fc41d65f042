/*
 * Tests the referer filter by running it in a Jetty ServletTester ahead of a catch-all servlet,
 * sending raw HTTP/1.1 GET requests and expecting either 200 or a 302 to the configured page. Each
 * test adds filters with init parameters, then starts the tester, and the @After method stops it.
 * The last test calls init and setFilterConfig directly, with proxy configs, to see which config
 * each keeps.
 */
package com.cj.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletTester;
import org.junit.After;
import org.junit.Test;

/**
 * Runs ForceRefererFilter in Jetty, as a container joins it, in front of a servlet that answers 200
 */
public class ForceRefererFilterTest
{
    /**
     * Two regexes separated by a space, with dots escaped so they match only a literal dot.
     */
    private static final String REFERERS = "http://a\\.example/.* http://b\\.example/.*";

    private final ServletTester tester = new ServletTester();

    @After
    public void stop() throws Exception
    {
        tester.stop();
    }

    @Test
    public void passesMatchingReferer() throws Exception
    {
        start("/*", "referer", REFERERS, "redirect", "/index.html");
        assertEquals(200, get("/page", "http://b.example/x").getStatus());
    }

    @Test
    public void redirectsMissingOrPartlyMatchingReferer() throws Exception
    {
        start("/*", "referer", REFERERS, "redirect", "/index.html");
        assertRedirected(get("/page", null));
        // The allowed URL appears only after the query mark, and a redirect is expected, so
        // finding a pattern somewhere inside the header is not enough.
        assertRedirected(get("/page", "http://evil.example/?http://b.example/x"));
    }

    @Test
    public void passesExcludedUris() throws Exception
    {
        start("/*", "referer", REFERERS, "redirect", "/index.html", "exclude", "/a, /x/open");
        assertEquals(200, get("/x/open", "http://evil.example/").getStatus());
        assertEquals(200, get("/x/open", null).getStatus());
        assertRedirected(get("/other", null));
        // The exclude list is split on a comma and a space, and /open must still redirect, so an
        // entry is not matched as a mere suffix of the path.
        assertRedirected(get("/open", null));
    }

    @Test
    public void passesWhenUnconfigured() throws Exception
    {
        // Each filter gets only one of the two parameters, and both paths expect 200, so a filter
        // lacking either one lets requests through.
        filter("/r/*", "referer", REFERERS);
        start("/d/*", "redirect", "/index.html");
        assertEquals(200, get("/r/page", null).getStatus());
        assertEquals(200, get("/d/page", null).getStatus());
    }

    @Test
    public void initReplacesAndSetFilterConfigKeepsTheFirst() throws Exception
    {
        // Every method on these proxies returns null, so the configs differ only by identity.
        final FilterConfig a = config(), b = config();
        final ForceRefererFilter first = new ForceRefererFilter(), second = new ForceRefererFilter();

        first.init(a);
        first.init(b);
        assertSame(b, first.getFilterConfig());

        second.setFilterConfig(a);
        second.setFilterConfig(b);
        assertSame(a, second.getFilterConfig());
    }

    private void assertRedirected(final HttpTester.Response response)
    {
        assertEquals(302, response.getStatus());
        // The redirect is expected as an absolute URL on the request's Host.
        assertEquals("http://localhost/index.html", response.get("Location"));
    }

    private void filter(final String pathSpec, final String... params)
    {
        // Only REQUEST dispatches pass through the filter, not forwards or includes.
        final FilterHolder holder = tester.addFilter(ForceRefererFilter.class, pathSpec, EnumSet.of(DispatcherType.REQUEST));
        // The parameters are name and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            holder.setInitParameter(params[i], params[i + 1]);
        }
    }

    private void start(final String pathSpec, final String... params) throws Exception
    {
        filter(pathSpec, params);
        // The empty service method leaves the status at its default of 200.
        tester.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(final HttpServletRequest request, final HttpServletResponse response)
            {
            }
        }), "/*");
        // Filters must be added before this call.
        tester.start();
    }

    private HttpTester.Response get(final String uri, final String referer) throws Exception
    {
        // Connection: close lets getResponses return after one response, and the final blank line
        // ends the headers.
        return HttpTester.parseResponse(tester.getResponses("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
            + (referer == null ? "" : "Referer: " + referer + "\r\n") + "\r\n"));
    }

    private static FilterConfig config()
    {
        return (FilterConfig) Proxy.newProxyInstance(FilterConfig.class.getClassLoader(), new Class<?>[] {FilterConfig.class}, (proxy, method, args) -> null);
    }
}
