package mellevex.taskd;

/**
 * The context a task script runs in. The folder code hands it on and reads nothing of it.
 */
public class IMScriptContext
{
}
