package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer to a sign-up: {"success", "usertoken", "useremail"}, and on failure the messages about
 * the fields {"email": {"msg"}, "pass": {"msg"}}.
 */
public class SignUpResponse {
    public boolean success;
    public String usertoken;
    public String useremail;
    public FieldMessage email;
    public FieldMessage pass;
}
