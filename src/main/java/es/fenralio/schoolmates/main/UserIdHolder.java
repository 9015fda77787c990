package es.fenralio.schoolmates.main;

/**
 * Paging state kept on a load-more footer: userId is the next page to request, and label is the
 * keyword of the search that owns it (empty until a request stamps it).
 */
public final class UserIdHolder {
    public Long userId;
    public String label = "";

    public UserIdHolder(Long userId) {
        this.userId = userId;
    }
}
