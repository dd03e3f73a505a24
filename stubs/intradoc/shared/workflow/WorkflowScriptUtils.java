/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.shared.workflow;

/** Workflow step type helpers of the server. */
public class WorkflowScriptUtils
{
	/** Maps a legacy step type to the current one: the stand-in keeps the type as it is. */
	public static String getUpgradedStepType(String stepType)
	{
		return stepType;
	}

	/** True when the step type marks an auto-contributor step (the type lists ":C:"). */
	public static boolean isAutoContributorStep(String stepType)
	{
		return stepType != null && stepType.indexOf(":C:") >= 0;
	}
}
