package talmevex;

/***************************************************************************/
/**
 * Keeps track of the current version of the ChartPlotter.
 */
public abstract class ChartVersion {
    /**
     * Version string for the program; change it here for a release.
     */
    static String name = "Seaview ChartPlotter 0.55.3";
}

/***************************************************************************/
