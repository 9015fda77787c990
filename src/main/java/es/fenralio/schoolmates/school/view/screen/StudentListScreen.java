/*
 * Screen contract for the student list; it adds nothing to ListController.
 */
package es.fenralio.schoolmates.school.view.screen;

import es.fenralio.schoolmates.ListController;

public interface StudentListScreen extends ListController{

}
