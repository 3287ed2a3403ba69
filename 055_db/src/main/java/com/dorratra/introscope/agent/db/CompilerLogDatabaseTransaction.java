/*
 * Maps classes and methods to database row ids in the class, method and methodcall tables, looking
 * rows up by name and inserting them when missing. getClassMethodId tries a class-method join
 * first and falls back to tryStoreClass. In that case the returned ClassMethodId carries only a
 * class id, with method id -1. tryStoreClassAndMethod builds on that result: it inserts the
 * missing method and its call list, or updates the skip status of an existing method. Static
 * counters tally lookups and inserts across every instance.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.diagnos.personality.java.classfile.constants.DGFieldMethodRefConstant;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.Module;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public abstract class CompilerLogDatabaseTransaction extends DatabaseTransaction {
	/**
	 * Incremented once per method newly inserted by tryStoreClassAndMethod; static, so shared by
	 * all instances.
	 */
	private static int countClassMethodInserted;

	/**
	 * Incremented by every getClassMethodId and getClassId call, including calls that end up
	 * inserting a class.
	 */
	private static int countClassMethodRetrieved;

	/**
	 * Skip status value that the method update in tryStoreClassAndMethod never overwrites.
	 */
	protected static final int kTraced = 1;

	/**
	 * Skip status written into newly inserted class rows.
	 */
	protected static final int kSkipped = 2;

	private static final Module kModule = new Module("CompilerLogDatabaseTransaction");

	public CompilerLogDatabaseTransaction(IConnectionManager connectionManager) {
		super(connectionManager);
	}

	/**
	 * Issues the update only when the status differs from the one cached in current, then
	 * refreshes the cache so repeating the same status runs no statement.
	 */
	protected void tryUpdateClass(String className, int classSkipStatus, ClassMethodId current) throws SQLException {
		if (current.getClassSkipStatus() != classSkipStatus) {
			PreparedStatement createClass = getPreparedStatement("classUpdate", "update class set skip_status = ? where class_id = ?");
			// Placeholder 2 is the class id and placeholder 1 the new status, matching their order
			// in the SQL.
			createClass.setInt(2, current.getClassId());
			createClass.setInt(1, classSkipStatus);
					
			createClass.execute();
			
			current.setClassSkipStatus(classSkipStatus);
		}
				
	}
	
	/**
	 * Sets the processed status and an interface flag of 1 or 0 on the row matched by name; a name
	 * with no row changes nothing.
	 */
	protected void tryUpdateProcessedClass(String className, int classProcessedStatus, boolean isInterface) throws SQLException {	
		PreparedStatement createClass = getPreparedStatement("classUpdate", "update class set class_methods_processed = ?, is_interface = ? where class_name = ?");
		createClass.setString(3, className);
		createClass.setInt(1, classProcessedStatus);
		createClass.setInt(2, isInterface ? 1 : 0);
		
		createClass.execute();
	}
	

	/**
	 * True only when a row exists and class_methods_processed is exactly 1; a missing class or any
	 * other value gives false.
	 */
	protected boolean checkProcessedClass(String className) throws SQLException {

		PreparedStatement selectStatement = getPreparedStatement("classSelect", "select class_id, class_name, class_methods_processed from class where class_name = ?");
		selectStatement.setString(1, className);
		ResultSet rs = selectStatement.executeQuery();

		if (!rs.next()) {
			return false;
		}
		
		int isMethodsProcessed = rs.getInt(3);
		
		if (isMethodsProcessed == 1) {
			return true;
		}
		
		return false;		
	}
	
	protected ClassMethodId tryStoreClass(String className) throws SQLException {
		// get a stored class id, creating the class row if it does not exist yet
		int classId = -1;
		int skipStatus = -1;
		
		PreparedStatement selectStatement = getPreparedStatement("classSelect", "select class_id, class_name, skip_status from class where class_name = ?");
		selectStatement.setString(1, className);
		ResultSet rs = selectStatement.executeQuery();

		if (!rs.next()) {
			// Values are positional after the generated id (name, -1, kSkipped, 0), so this
			// depends on the table's column order.
			PreparedStatement createClass = getPreparedStatement("classInsert", "insert into class values (DEFAULT, ?, ?, ?, ?)");
			createClass.setString(1, className);
			createClass.setInt(2, -1);
			createClass.setInt(3, kSkipped);
			createClass.setInt(4, 0);
			createClass.execute();

			// Must follow the insert directly so the generated id belongs to this row.
			classId = getLastIdCreated();
		} else {
			classId = rs.getInt(1);
			skipStatus = rs.getInt(3);
		}

		// For a new row skipStatus stays -1 although kSkipped was stored. A following
		// tryUpdateClass with kSkipped (2) therefore sees -1 != 2 and writes anyway.
		ClassMethodId result = new ClassMethodId(classId);
		result.setClassSkipStatus(skipStatus);

		return result;
	}

	protected ClassMethodId tryStoreClassAndMethod(IModeledMethod method, List methodCalls, int classSkipStatus, int methodSkipStatus) throws SQLException {
		String className = method.getModeledClass().getClassName().getContainerAndPackageAndNameString();
		String methodName = method.getMethodName().getNameAndSignatureString();

		return tryStoreClassAndMethod(className, methodName, methodCalls, classSkipStatus, methodSkipStatus);
	}

	/**
	 * getClassMethodId either returns both ids, or finds or creates the class and leaves the
	 * method id -1, which selects the insert branch here.
	 */
	protected ClassMethodId tryStoreClassAndMethod(String className, String methodName, List methodCalls, int classSkipStatus, int methodSkipStatus) throws SQLException {
		ClassMethodId result = getClassMethodId(className, methodName);

		if (result.hasNoMethod()) {
			setCountClassMethodInserted(getCountClassMethodInserted() + 1);

			int methodId = -1;

			int classId = result.getClassId();
			methodId = storeMethod(methodSkipStatus, methodName, classId);

			result.setMethodId(methodId);
			tryStoreMethodCalls(methodCalls, methodId);

		} else {
			// the method is already stored: update its skip status unless it is already traced
			PreparedStatement methodInsertStatement = getPreparedStatement("methodUpdate", "update method set skip_status = ? where method_id = ? and skip_status <> ?");
			methodInsertStatement.setInt(2, result.getMethodId());
			methodInsertStatement.setInt(1, methodSkipStatus);
			// The third placeholder is kTraced, so a method stored with status 1 keeps it: stored
			// 1 with new status 2 matches no row.
			methodInsertStatement.setInt(3, kTraced);
			methodInsertStatement.execute();

			// Call rows are inserted on this branch as well as for new methods.
			tryStoreMethodCalls(methodCalls, result.getMethodId());

		}

		return result;
	}

	/**
	 * Inserts name, class id and skip status positionally and returns the id generated for that
	 * insert.
	 */
	private int storeMethod(int methodSkipStatus, String methodName, int classId) throws SQLException {
		PreparedStatement methodInsertStatement = getPreparedStatement("methodInsert", "insert into method values (DEFAULT, ?, ?, ?)");
		methodInsertStatement.setString(1, methodName);
		methodInsertStatement.setInt(2, classId);
		methodInsertStatement.setInt(3, methodSkipStatus);
		
		methodInsertStatement.execute();

		int methodId = getLastIdCreated();
		return methodId;
	}

	/**
	 * A null list inserts nothing. Each element is cast to DGFieldMethodRefConstant, so any other
	 * element type throws ClassCastException. Each row records the call's list position i,
	 * counting from 0.
	 */
	private void tryStoreMethodCalls(List methodCalls, int methodId) throws SQLException {

		if (methodCalls != null) {
			// One statement serves every row; its parameters are overwritten on each pass before
			// execute.
			PreparedStatement methodCallInsertStatement = getPreparedStatement("methodCallInsert", "insert into methodcall values (DEFAULT, ?, ?, ?, ?, ?)");

			for (int i = 0; i < methodCalls.size(); i++) {
				DGFieldMethodRefConstant ref = (DGFieldMethodRefConstant) methodCalls.get(i);

				methodCallInsertStatement.setInt(1, methodId);
				methodCallInsertStatement.setInt(2, i);
				methodCallInsertStatement.setString(3, ref.getClassName());
				methodCallInsertStatement.setString(4, ref.getName());
				methodCallInsertStatement.setString(5, ref.getType());

				methodCallInsertStatement.execute();
			}

		}

	}

	protected ClassMethodId getClassMethodId(String className, String methodName) throws SQLException {
		setCountClassMethodRetrieved(getCountClassMethodRetrieved() + 1);

		ClassMethodId result = null;

		// The trace message is only built when tracing is on.
		if (feedback.isTraceEnabled()) {
			feedback.trace(kModule, "Trying to get " + methodName + " in class " + className);
		}

		PreparedStatement statement = getPreparedStatement("classMethodIdSelect",
				"select class.class_id, class.class_name, class.skip_status, method.method_id, method.method_name from class join method on (method.class_id = class.class_id) where class.class_name = ?  and method.method_name = ?");
		statement.setString(2, methodName);
		statement.setString(1, className);
		ResultSet rs = statement.executeQuery();

		// Only the first row is read. If the class exists but the method does not, the join
		// returns nothing and tryStoreClass finds the existing class row instead of inserting one.
		if (rs.next()) {
			int classId = rs.getInt(1);
			result = new ClassMethodId(classId);
			result.setClassSkipStatus(rs.getInt(3));
			result.setMethodId(rs.getInt(4));
		} else {
			result = tryStoreClass(className);
		}

		return result;
	}

	/**
	 * Same lookup-or-create as getClassMethodId but for the class alone, so the method id in the
	 * result is always -1.
	 */
	protected ClassMethodId getClassId(String className) throws SQLException {
		setCountClassMethodRetrieved(getCountClassMethodRetrieved() + 1);

		ClassMethodId result = null;

		if (feedback.isTraceEnabled()) {
			feedback.trace(kModule, "Trying to get class " + className);
		}

		PreparedStatement statement = getPreparedStatement("classMethodIdSelect",
				"select class.class_id, class.class_name, class.skip_status from class where class.class_name = ?");

		statement.setString(1, className);
		ResultSet rs = statement.executeQuery();

		if (rs.next()) {
			int classId = rs.getInt(1);
			result = new ClassMethodId(classId);
			result.setClassSkipStatus(rs.getInt(3));
		} else {
			result = tryStoreClass(className);
		}

		return result;
	}

	/**
	 * Derives the same class and method name strings that tryStoreClassAndMethod uses, so lookups
	 * and inserts agree on the keys.
	 */
	protected ClassMethodId getClassMethodId(IModeledMethod method) throws SQLException {

		String className = method.getModeledClass().getClassName().getContainerAndPackageAndNameString();
		String methodName = method.getMethodName().getNameAndSignatureString();

		return getClassMethodId(className, methodName);
	}

	private static void setCountClassMethodInserted(int count) {
		countClassMethodInserted = count;
	}

	private static int getCountClassMethodInserted() {
		return countClassMethodInserted;
	}

	private static void setCountClassMethodRetrieved(int count) {
		countClassMethodRetrieved = count;
	}

	private static int getCountClassMethodRetrieved() {
		return countClassMethodRetrieved;
	}
}
