package unnamed;

/**
 * The namespace of an element written by WbxmlWriter; it carries no data there.
 */
public final class Namespace {
}
