package co.midalor.bigfishscenepack.susi.model;

/** Answer to a user name change: {"success"}, on failure {"username": {"msg"}}. */
public class UsernameResponse {
    public boolean success;
    public FieldMessage username;
}
