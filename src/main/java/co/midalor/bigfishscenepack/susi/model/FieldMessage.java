package co.midalor.bigfishscenepack.susi.model;

/** The account server's message about one request field, e.g. {"msg": "Wrong password"}. */
public class FieldMessage {
    public String msg;
}
