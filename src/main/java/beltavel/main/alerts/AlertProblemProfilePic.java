package beltavel.main.alerts;

/**
 * The alert shown when a chosen picture is rejected or cannot be read. Same extras and behaviour as
 * Alert ("title", "message", OK closes); the user then picks another picture.
 */
public class AlertProblemProfilePic extends Alert {
}
