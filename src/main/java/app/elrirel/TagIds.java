/*
 * Holds the two integer keys under which views store tags.
 */
package app.elrirel;

public final class TagIds {
    public static final int flagTagId;
    public static final int holderTagId;

    static {
        flagTagId = 2131362459;
        holderTagId = 2131362730;
    }


}
