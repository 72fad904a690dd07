package co.midalor.bigfishscenepack.susi.model;

/** Answer to a password reset request: {"success"}, on failure {"email_forgot": {"msg"}}. */
public class ForgotPasswordResponse {
    public boolean success;
    public FieldMessage email_forgot;
}
