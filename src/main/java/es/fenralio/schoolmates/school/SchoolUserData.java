package es.fenralio.schoolmates.school;

import es.fenralio.schoolmates.BaseResponse;
import es.fenralio.schoolmates.main.profile.UserInfo;

/**
 * Response carrying one user's UserInfo in user.
 */
public class SchoolUserData extends BaseResponse {
	public UserInfo user;
}
