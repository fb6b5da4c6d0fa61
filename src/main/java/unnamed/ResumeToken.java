package unnamed;

public abstract class ResumeToken {
    /**
     * One shared key instance, named "RESUME_TOKEN", held statically.
     */
    public static final TokenKey resumeTokenKey = new TokenKey("RESUME_TOKEN");
}
