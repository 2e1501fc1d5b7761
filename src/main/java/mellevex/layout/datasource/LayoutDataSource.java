package mellevex.layout.datasource;

/**
 * Where a layout page's macros take their values from.
 */
public abstract class LayoutDataSource
{
}
