/*
 * Holds a class row id, a method row id and the class skip status, each starting at -1. A negative
 * id means no stored row, which is what hasNoMethod and hasNoClass test.
 */
package com.dorratra.introscope.agent.db;

class ClassMethodId {
	private int _classId = -1;
	private int _methodId = -1;
	private int _classSkipStatus = -1;
	
	public ClassMethodId(int classId) {
		setClassId(classId);
	}

	void setClassId(int classId) {
		_classId = classId;
	}

	int getClassId() {
		return _classId;
	}

	void setMethodId(int methodId) {
		_methodId = methodId;
	}

	int getMethodId() {
		return _methodId;
	}
	
	void setClassSkipStatus(int classSkipStatus){
		_classSkipStatus = classSkipStatus;
	}
	
	int getClassSkipStatus(){
		return _classSkipStatus;
	}

	/**
	 * Zero counts as a stored id; only negative values mean the method is absent.
	 */
	public boolean hasNoMethod() {
		if (getMethodId() < 0) {
			return true;
		}

		return false;
	}

	public boolean hasNoClass() {
		if (getClassId() < 0) {
			return true;
		}

		return false;
	}

}
