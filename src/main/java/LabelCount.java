/**
 * A label paired with an integer count.
 */
public final class LabelCount
{
    public String label;
    public int count;
}
