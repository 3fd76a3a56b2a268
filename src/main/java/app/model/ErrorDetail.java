package app.model;

/**
 * the details of a result that a {@link app.callback.MessageCallback} relays
 */
public class ErrorDetail {
}
