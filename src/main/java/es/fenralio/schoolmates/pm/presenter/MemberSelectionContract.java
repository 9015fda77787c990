/*
 * Adds nothing to PresenterBase; MemberSearchPresenter implements it.
 */
package es.fenralio.schoolmates.pm.presenter;

public interface MemberSelectionContract extends PresenterBase {
}
