/*
 * Supplies the localized display names that OCS gives its built-in groups and the self contact.
 */
package ocs.core;

public interface OCSLocalizer {
    public String getAll();
    public String getOther();
    public String getRecent();
    public String getSelf();
}
