package consent;

/**
 * The consent state of this install, as ConsentManager hands it out.
 */
public interface ConsentInformation {
    /** Whether ads may be requested: consent has been gathered, or it is not required. */
    boolean canRequestAds();
}
