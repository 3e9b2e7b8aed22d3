/*
 * Ant element that deletes a runtime, gated by a mandatory condition attribute. syntaxCheck first
 * runs the superclass check, then rejects a missing or empty condition. It also rejects any value
 * other than empty or always, compared case-insensitively. validate adds nothing. createCommand
 * passes the runtime name and the condition as the user wrote it to DeleteRuntime.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.DeleteRuntime;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.tools.ant.BuildException;

public class DeleteRuntimeElement extends RuntimeActionElement implements MFPAdmChild {
	
	public String getTag() {
		return "<delete-runtime>";
	}
	
	/** "condition" attribute as a String */
	private String condition;
	
	public String getCondition() {
		return condition;
	}
	
	public void setCondition(String condition) {
		this.condition = condition;
	}

	@Override
	public void syntaxCheck(MFPAdmTask task) throws BuildException {
		super.syntaxCheck(task);
		
		// mandatory condition
		if (condition == null || condition.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.",
					getTag(), "<mfpadm>", "condition"));
		} 
		
		// check condition
		String conditionL = getCondition().toLowerCase(Locale.US);
		// Lowercasing with Locale.US keeps the result independent of the JVM's default locale, so
		// "ALWAYS" and "Empty" pass while a value such as "never" falls through to the exception.
		if (conditionL.equals("empty") || conditionL.equals("always")) {
			return;
		} else {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1}, attribute ''{2}'' should be one of ''{3}'', ''{4}'': {5}",
					getTag(), "<mfpadm>", "condition", "empty", "always", condition));
		}
		
	}
	
	@Override
	public void validate(MFPAdmTask task) throws BuildException {
		return;
	}
	
	@Override
	protected DeleteRuntime createCommand() {
		// The condition is passed as written, not lowercased, so a value like "Always" reaches
		// DeleteRuntime unchanged.
		return new DeleteRuntime(getRuntime(), getCondition());
	}
}
