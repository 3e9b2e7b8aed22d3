package com.ibm.mfp.push.server.result.filter;

/**
 * One filter term: a field name, an operator and the expression to compare with.
 */
public class SearchFilter {
	private final String name;
	private final Operator operator;
	private final String expression;

	public SearchFilter(String name, Operator operator, String expression) {
		this.name = name;
		this.operator = operator;
		this.expression = expression;
	}

	public String getName() {
		return name;
	}

	public Operator getOperator() {
		return operator;
	}

	public String getExpression() {
		return expression;
	}
}
