/*
 * Mutable holder for the user id and day count a comparison binds; both start null.
 */
package expression;

public class Constraint {
	private String userId;
	private Long days;

	public Constraint() {
	}

	public Long getDays() {
		return days;
	}

	public String getUserId() {
		return userId;
	}

	public void setDays(Long days) {
		this.days = days;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
