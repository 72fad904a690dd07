package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer to a sign-in: {"success", "usertoken", "useremail", "username"}, and on failure the
 * messages about the fields {"email_login": {"msg"}, "pass": {"msg"}}.
 */
public class SignInResponse {
    public boolean success;
    public String usertoken;
    public String useremail;
    public String username;
    public FieldMessage email_login;
    public FieldMessage pass;

    /** The field messages, one a line. */
    public String getValidationText() {
        StringBuilder text = new StringBuilder();
        for (FieldMessage message : new FieldMessage[] { email_login, pass }) {
            if (message != null && message.msg != null && !message.msg.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(message.msg);
            }
        }
        return text.toString();
    }
}
