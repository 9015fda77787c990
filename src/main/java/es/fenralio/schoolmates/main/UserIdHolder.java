package es.fenralio.schoolmates.main;

/**
 * Paging state kept on a load-more footer: page is the next page to request, and keyword is the
 * keyword of the search that owns it (empty until a request stamps it).
 */
public final class UserIdHolder {
    public Long page;
    public String keyword = "";

    public UserIdHolder(Long page) {
        this.page = page;
    }
}
