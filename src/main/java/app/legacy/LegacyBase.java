/*
 * Deprecated, empty subclass of BaseComponent that adds no members or behavior.
 */
package app.legacy;

import app.core.BaseComponent;

@Deprecated public class LegacyBase extends BaseComponent {
}
