package app.core;

/** The base that app.legacy.LegacyBase is kept as a deprecated subclass of; it has no members of its own. */
public class BaseComponent {
}
