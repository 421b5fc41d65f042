/*
 * Constants for the filter; REFERER names both an init parameter and the request header.
 */
package com.cj.refer;

public interface ForceRefererFilterInterface 
{
    String CPR      = "&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Vendor</a>&nbsp;";
    String VERSION  = "ver. 1.4";
    String REFERER  = "referer";
    String REDIRECT = "redirect";
}
