// Replacement for the maker's update popup library (com.talvovel.smartappupdate), written from its caller
// (app/EpresseRedirector.kt): marks the update popup, which a blocking update does not redirect.
package com.talvovel.smartappupdate;

public interface SmartAppUpdateActivity
{

}
