/*
 * Subclass of PlaceholderMarker that carries a single public UserInfo field.
 */
package es.fenralio.schoolmates.school;

import es.fenralio.schoolmates.PlaceholderMarker;
import es.fenralio.schoolmates.main.profile.UserInfo;

public class SchoolUserData extends PlaceholderMarker {
	public UserInfo user;
}
