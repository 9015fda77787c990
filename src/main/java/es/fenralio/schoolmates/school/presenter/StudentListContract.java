/*
 * Presenter contract for the student list; it adds nothing beyond PresenterBase.
 */
package es.fenralio.schoolmates.school.presenter;

import es.fenralio.schoolmates.pm.presenter.PresenterBase;

public interface StudentListContract extends PresenterBase {

}
