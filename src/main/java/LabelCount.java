/**
 * Holds a name string paired with an int value, with no behaviour.
 */
public final class LabelCount
{
    public String name;
    public int value;
}
