/*
 * Declares no members; the loaders only store it and compare it against null.
 */
package app.image;

public class ImageOptions
{
}
