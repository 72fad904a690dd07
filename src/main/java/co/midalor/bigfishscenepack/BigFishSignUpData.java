package co.midalor.bigfishscenepack;

/** What the sign-up screen learnt: whether the player passed the age check. */
public class BigFishSignUpData {
    public boolean passedCoppaCheck;
}
