// Stand-in for the sinlibs update library (com.sin.android.update): the newest version the server knows,
// as the "data" of its checkUpdate answer.
package com.sin.android.update;

public class Update {

    String version;
    String downloadurl;
    String explain;

    public String getLast() {
        return version;
    }
}
