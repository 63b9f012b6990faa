/*
 * Locally kept settings: voice and push switches, language, a server URL taken from
 * Constants.getSerUrl at creation, promoter and an address.
 */
package com.renlario.hyapp.model;

import com.renlario.hyapp.net.Constants;

public class LocalStore {
    public boolean speakable = true;
    public boolean pushable = true;
    public boolean backspeakable = true;
    public String lang = null;
    public String SerUrl = Constants.getSerUrl();
    public String Promote_User = null;
    public Address address;
}
