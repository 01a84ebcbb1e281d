/*
 * An IOException subtype that adds no members of its own.
 */
package app.segments;

import java.io.IOException;

@Deprecated
public final class SegmentIndexException extends IOException {

}
