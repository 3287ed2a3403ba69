/*
 * Serves the dynamic instrumentation service from the embedded database: directives are rows of
 * the directive table, joined to class and method rows for their names. Each operation runs its
 * SQL inside an anonymous DatabaseTransaction or CompilerLogDatabaseTransaction and checks the
 * returned DatabaseResult. A failed result becomes the database SQL exception status carrying the
 * exception. Most reads go through selectDirectives and are turned into group-keyed
 * InstrumentationInfoResults. Changes are usually followed by a fresh read, so callers get the
 * stored state. The only instance state is the volatile readiness flag set by initialize.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.introscope.agent.db.directives.DatabaseDirectiveInfo;
import com.dorratra.introscope.agent.trace.DefaultNameFormatter;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.ConditionalInstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Answers the dynamic instrumentation service from the embedded database: the directives it adds,
 * changes and removes are rows of the directive table, and the classes, methods, tracers and method
 * calls the compiler log stored are read back from the other tables.
 */
public class DatabaseQueryDelegate implements IDynamicInstrumentationDelegate, IDynamicInstrumentationDatabaseConstants {

	/**
	 * Module under which the redefinition messages at the end of this class are logged.
	 */
	private static final Module kModule = new Module("DatabaseQueryDelegate");

	/**
	 * The directives with the names of their class, method and calling method; a group directive has
	 * no class or method, so the joins are outer ones.
	 */
	private static final String kSelectDirectives = "select d.directive_id, d.directive_type, c.class_name, m.method_name, "
			+ "d.resource_name, d.tracer_type, d.group_name, d.label, d.is_active, d.is_permanent, d.is_static_active, "
			+ "cc.class_name, cm.method_name from directive d "
			+ "left outer join class c on c.class_id = d.class_id "
			+ "left outer join method m on m.method_id = d.method_id "
			+ "left outer join method cm on cm.method_id = d.calling_method_id "
			+ "left outer join class cc on cc.class_id = cm.class_id ";

	/**
	 * Ordering by id keeps every result in creation order; the leading space separates it from the
	 * where clause.
	 */
	private static final String kOrder = " order by d.directive_id";

	/**
	 * The eleven placeholders are filled by index in insertDirective; changing this column order
	 * means changing those indexes.
	 */
	private static final String kInsertDirective = "insert into directive (directive_type, class_id, method_id, resource_name, "
			+ "tracer_type, group_name, label, is_active, is_permanent, is_static_active, calling_method_id) "
			+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Volatile because isActive may read it on a thread other than the one that called initialize
	 * or setNotInitialized.
	 */
	private volatile boolean fInitialized = false;

	private IConnectionManager getManager() {
		return ConnectionManager.Instance();
	}

	private IModuleFeedbackChannel getFeedback() {
		return getManager().getFeedback();
	}

	/**
	 * Ready once the database is.
	 */
	public boolean initialize(IDynamicInstrumentationTransformer transformer) {
		// Copies the manager's state at this moment; a database that becomes ready later needs
		// another initialize call.
		fInitialized = getManager().isInitialized();
		return fInitialized;
	}

	public void setNotInitialized() {
		fInitialized = false;
	}

	public DynamicInstrumentationResult isActive() {
		DynamicInstrumentationResult result = new DynamicInstrumentationResult(fInitialized
				? DynamicInstrumentationResult.kServiceAvailable : DynamicInstrumentationResult.kServiceNotAvailable);
		result.setActive(Boolean.valueOf(fInitialized));
		return result;
	}

	/**
	 * The agent's dynamic instrumentation flags: instrumentable (1), and with directives stored,
	 * their export (2) and removal (4).
	 */
	public int getDynamicInstrumentationStatusCode(boolean refresh) {
		DynamicDirectivesResult directives = getDynamicDirectiveCollection();
		// 1 alone marks the agent instrumentable. 1 + 2 + 4 = 7 adds export and removal, and only
		// when the directives can be read and at least one exists.
		return directives.isError() || directives.getDynamicDirectiveCollection().isEmpty() ? 1 : 1 + 2 + 4;
	}

	// ********************************************************
	// Directives
	// ********************************************************

	/**
	 * Reads the directives the where clause selects.
	 *
	 * @param where a where clause with ? for each value, or "" for every directive
	 * @param values the values of the where clause, Strings and Integers
	 */
	private DynamicDirectivesResult selectDirectives(final String where, final Object[] values) {
		final List infos = new ArrayList();
		DatabaseResult dbResult = new DatabaseTransaction(getManager()) {
			protected void defineTransaction() throws SQLException {
				// The where clause and its values come only from this class's own methods. An
				// empty clause selects every directive.
				PreparedStatement s = getPreparedStatement(kSelectDirectives + where + kOrder);
				setValues(s, values);
				ResultSet rs = s.executeQuery();
				try {
					while (rs.next()) {
						// The flag columns are stored as integers and count as set only when they
						// equal kTrue.
						infos.add(new DatabaseDirectiveInfo(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4),
								rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getInt(9) == kTrue,
								rs.getInt(10) == kTrue, rs.getInt(11) == kTrue, rs.getString(12), rs.getString(13)));
					}
				} finally {
					rs.close();
				}
			}
		}.executeTransaction();
		if (dbResult.isError()) {
			// On error the collected rows are dropped and only the status and exception are
			// returned.
			return (DynamicDirectivesResult) databaseError(new DynamicDirectivesResult(), dbResult);
		}
		DynamicDirectivesResult result = new DynamicDirectivesResult(DynamicInstrumentationResult.kNormalStatus);
		result.setDynamicDirectiveCollection(infos);
		return result;
	}

	/**
	 * Placeholders are numbered from 1. An Integer is bound as an int and everything else is cast
	 * to String, so a null binds as a null string and any other type fails the cast.
	 */
	private static void setValues(PreparedStatement s, Object[] values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Integer) {
				s.setInt(i + 1, ((Integer) values[i]).intValue());
			} else {
				s.setString(i + 1, (String) values[i]);
			}
		}
	}

	/**
	 * Runs one update or delete statement.
	 */
	private DatabaseResult update(final String sql, final Object[] values) {
		// Each call runs its own transaction, so a loop of updates is not atomic; rows changed
		// before a failure stay changed.
		DatabaseResult result = new DatabaseTransaction(getManager()) {
			protected void defineTransaction() throws SQLException {
				PreparedStatement s = getPreparedStatement(sql);
				setValues(s, values);
				s.executeUpdate();
			}
		}.executeTransaction();
		return result;
	}

	/**
	 * Marks the result with the database error.
	 */
	private static DynamicInstrumentationResult databaseError(DynamicInstrumentationResult result, DatabaseResult dbResult) {
		result.setStatus(DynamicInstrumentationResult.kDatabaseSQLExceptionStatus);
		result.setException(dbResult.getException());
		return result;
	}

	public DynamicDirectivesResult getDynamicDirectiveCollection() {
		return selectDirectives("", new Object[0]);
	}

	/**
	 * @param label null for the directives of every label (the server's list of labels)
	 */
	public DynamicDirectivesResult getDynamicDirectiveCollectionByLabel(String label) {
		if (label == null) {
			return selectDirectives("where d.label is not null", new Object[0]);
		}
		return selectDirectives("where d.label = ?", new Object[] { label });
	}

	public DynamicDirectivesResult getDynamicDirectiveById(int id) {
		return selectDirectives("where d.directive_id = ?", new Object[] { Integer.valueOf(id) });
	}

	public DynamicDirectivesResult setDynamicDirectiveStatus(int id, int status) {
		// The status is written into is_active as given, but reads treat the flag as active only
		// when it equals kTrue.
		DatabaseResult dbResult = update("update directive set is_active = ? where directive_id = ?",
				new Object[] { Integer.valueOf(status), Integer.valueOf(id) });
		if (dbResult.isError()) {
			return (DynamicDirectivesResult) databaseError(new DynamicDirectivesResult(), dbResult);
		}
		// Returns the row as now stored, so a caller sees the status actually saved.
		return getDynamicDirectiveById(id);
	}

	public void setDynamicDirectiveInactive(int lineNumber) {
		// The update result is not checked, so a failure goes unreported here.
		update("update directive set is_active = ? where directive_id = ?", new Object[] { Integer.valueOf(kFalse), Integer.valueOf(lineNumber) });
	}

	// ********************************************************
	// Instrumentation info
	// ********************************************************

	private static boolean isTreeDirective(int type) {
		// Inherit directives, conditional or not, apply to a class tree rather than to a single
		// class.
		return type == kDirectiveTypeInherits || type == kDirectiveTypeConditionalInherits;
	}

	private static InstrumentationInfo toInstrumentationInfo(DatabaseDirectiveInfo directive) {
		InstrumentationInfo info;
		// Because of the outer join, the calling class name is non-null only when the directive
		// has a calling method, which makes it a conditional directive.
		if (directive.getCallingClassName() != null) {
			ConditionalInstrumentationInfo conditional = new ConditionalInstrumentationInfo();
			conditional.setCallingClassName(directive.getCallingClassName());
			conditional.setCallingMethodName(directive.getCallingMethodName());
			info = conditional;
		} else {
			info = new InstrumentationInfo();
		}
		info.setLineNumber(directive.getLineNumber());
		info.setClassName(directive.getClassName());
		info.setMethodName(directive.getMethodName());
		info.setResourceName(directive.getResourceName());
		info.setTracerType(directive.getTracerType());
		info.setGroupName(directive.getGroupName());
		info.setLabelName(directive.getLabel());
		info.setActive(directive.isActive());
		info.setPermanent(directive.isPermanent());
		info.setTemporary(directive.isTemporary());
		// A directive is reported as inherited only when its type is the implicit one.
		info.setInherited(directive.getDirectiveType() == kDirectiveTypeImplicit);
		info.setAffectingClassTree(isTreeDirective(directive.getDirectiveType()));
		return info;
	}

	/**
	 * The method directives of the given ones as a result keyed by group name; inactive ones only
	 * when asked for.
	 */
	private static InstrumentationInfoResult toInstrumentationInfoResult(DynamicDirectivesResult directives, boolean alsoInactive) {
		// An error status and exception are copied across, so callers can pass a failed read
		// straight through.
		if (directives.isError()) {
			InstrumentationInfoResult error = new InstrumentationInfoResult(directives.getStatus());
			error.setException(directives.getException());
			return error;
		}
		InstrumentationInfoResult result = new InstrumentationInfoResult(DynamicInstrumentationResult.kNormalStatus);
		for (Iterator i = directives.getDynamicDirectiveCollection().iterator(); i.hasNext();) {
			DatabaseDirectiveInfo directive = (DatabaseDirectiveInfo) i.next();
			// Group directives have no class or method, so they are skipped here and reported only
			// by getGroupsDirectives.
			if (directive.getDirectiveType() == kDirectiveTypeGroup || (!alsoInactive && !directive.isActive())) {
				continue;
			}
			InstrumentationInfo info = toInstrumentationInfo(directive);
			// Each info is filed under its group name, and the group and label are also recorded
			// in the result's groups and labels.
			result.addInstrumentationInfo(info.getGroupName(), info);
			result.getGroups().add(info.getGroupName());
			result.getLabels().add(info.getLabelName());
		}
		return result;
	}

	public InstrumentationInfoResult getInstrumentationInfo(IClassName classPattern, IMethodName methodPattern, boolean alsoInactive) {
		// A null class or method matches every one.
		List where = new ArrayList();
		List values = new ArrayList();
		// A given class or method becomes an exact-name condition. For example, both given yields
		// where c.class_name = ? and m.method_name = ? with the two names as values.
		if (classPattern != null) {
			where.add("c.class_name = ?");
			values.add(classPattern.getContainerAndPackageAndNameString());
		}
		if (methodPattern != null) {
			where.add("m.method_name = ?");
			values.add(methodPattern.getNameAndSignatureString());
		}
		StringBuilder clause = new StringBuilder();
		for (int i = 0; i < where.size(); i++) {
			clause.append(i == 0 ? "where " : " and ").append(where.get(i));
		}
		return toInstrumentationInfoResult(selectDirectives(clause.toString(), values.toArray()), alsoInactive);
	}

	public InstrumentationInfoResult getInstrumentationInfo(boolean alsoInactive) {
		return toInstrumentationInfoResult(getDynamicDirectiveCollection(), alsoInactive);
	}

	public InstrumentationInfoResult getInstrumentationInfoByGroup(String group, boolean alsoInactive) {
		return toInstrumentationInfoResult(selectDirectives("where d.group_name = ?", new Object[] { group }), alsoInactive);
	}

	public InstrumentationInfoResult getInstrumentationInfoByLabel(String label, boolean alsoInactive) {
		return toInstrumentationInfoResult(getDynamicDirectiveCollectionByLabel(label), alsoInactive);
	}

	// ********************************************************
	// Adding, changing and removing instrumentation
	// ********************************************************

	/**
	 * Stores a directive row, with the class and method rows it names.
	 *
	 * @return the directive's id
	 */
	private int[] insertDirective(final int type, final IClassName className, final IMethodName methodName, final String labelName,
			final String resourceName, final String tracerType, final String groupName, final boolean active, final boolean permanent,
			final IClassName callingClassName, final IMethodName callingMethodName, DatabaseResult[] dbResult) {
		// The id starts at -1 and changes only if the transaction reaches getLastIdCreated, so a
		// failed insert leaves -1. The caller reads the DatabaseResult through the one-element
		// array.
		final int[] id = new int[] { -1 };
		dbResult[0] = new CompilerLogDatabaseTransaction(getManager()) {
			protected void defineTransaction() throws SQLException {
				int classId = -1;
				int methodId = -1;
				int callingMethodId = -1;
				// The class and method ids are resolved only when both names are given. Otherwise
				// -1 is stored, and the outer joins then report no class or method name.
				if (className != null && methodName != null) {
					ClassMethodId target = tryStoreClassAndMethod(className.getContainerAndPackageAndNameString(),
							methodName.getNameAndSignatureString(), null, kSkipStatusTraced, kSkipStatusTraced);
					classId = target.getClassId();
					methodId = target.getMethodId();
				}
				if (callingClassName != null && callingMethodName != null) {
					callingMethodId = tryStoreClassAndMethod(callingClassName.getContainerAndPackageAndNameString(),
							callingMethodName.getNameAndSignatureString(), null, kSkipStatusTraced, kSkipStatusTraced).getMethodId();
				}
				PreparedStatement s = getPreparedStatement("directiveInsert", kInsertDirective);
				s.setInt(1, type);
				s.setInt(2, classId);
				s.setInt(3, methodId);
				s.setString(4, resourceName);
				s.setString(5, tracerType);
				s.setString(6, groupName);
				s.setString(7, labelName);
				s.setInt(8, active ? kTrue : kFalse);
				s.setInt(9, permanent ? kTrue : kFalse);
				// is_static_active starts out equal to is_active.
				s.setInt(10, active ? kTrue : kFalse);
				s.setInt(11, callingMethodId);
				s.execute();
				id[0] = getLastIdCreated();
			}
		}.executeTransaction();
		return id;
	}

	/**
	 * @param status 0 for a permanent directive (the server's addPermanentInstrumentation), 1 for a temporary one, 2 else
	 * @param type one of the directive types
	 */
	public InstrumentationInfoResult addInstrumentation(IClassName className, IMethodName methodName, String labelName, String resourceName,
			String tracerType, String groupName, int status, int type, IClassName callingClassName, IMethodName callingMethodName) {
		DatabaseResult[] dbResult = new DatabaseResult[1];
		// New directives always start active; only status 0 makes them permanent.
		int[] id = insertDirective(type, className, methodName, labelName, resourceName, tracerType, groupName, true, status == 0,
				callingClassName, callingMethodName, dbResult);
		if (dbResult[0].isError()) {
			return (InstrumentationInfoResult) databaseError(new InstrumentationInfoResult(), dbResult[0]);
		}
		// The new row is re-read including inactive ones. A group-type directive still yields an
		// empty result, because the conversion drops group directives.
		return toInstrumentationInfoResult(getDynamicDirectiveById(id[0]), true);
	}

	/**
	 * The directives on the class and method with the given resource, tracer and group, which may be
	 * null. The resource may also be given as the tracer formats the stored one for the class and method
	 * (as a trace's component names it).
	 */
	private DynamicDirectivesResult selectMatchingDirectives(IClassName className, IMethodName methodName, String resourceName,
			String tracerType, String groupName) {
		List values = new ArrayList();
		values.add(className.getContainerAndPackageAndNameString());
		values.add(methodName.getNameAndSignatureString());
		StringBuilder where = new StringBuilder("where c.class_name = ? and m.method_name = ?");
		String[] columns = { "d.resource_name", "d.tracer_type", "d.group_name" };
		String[] given = { resourceName, tracerType, groupName };
		// A null argument requires a null column. A given tracer or group becomes an equality
		// condition, while a given resource is not put in the SQL and is filtered below. For
		// example, resource R, tracer null and group G add tracer_type is null and group_name = ?
		// with G as the value.
		for (int i = 0; i < columns.length; i++) {
			if (given[i] == null) {
				where.append(" and ").append(columns[i]).append(" is null");
			} else if (i > 0) { // the resource is compared below
				where.append(" and ").append(columns[i]).append(" = ?");
				values.add(given[i]);
			}
		}
		DynamicDirectivesResult directives = selectDirectives(where.toString(), values.toArray());
		if (resourceName != null && !directives.isError()) {
			// The probe describes the class and method in runtime form so that the formatter can
			// expand the stored resource as a trace would name it.
			String runtimeClassName = className.getReflectionFriendlyQualifiedNameString();
			ProbeIdentification probe = new ProbeIdentification(runtimeClassName, methodName.getNameString(),
					methodName.getSignature().getSignatureString(), runtimeClassName);
			for (Iterator i = directives.getDynamicDirectiveCollection().iterator(); i.hasNext();) {
				String stored = ((DatabaseDirectiveInfo) i.next()).getResourceName();
				// A row is kept when the given resource equals the stored one or the stored one as
				// formatted for this class and method.
				if (!resourceName.equals(stored) && !resourceName.equals(new DefaultNameFormatter().ICachedNameFormatter_format(stored, probe, null))) {
					i.remove();
				}
			}
		}
		return directives;
	}

	/**
	 * Removes the directives on the class and method with the given resource, tracer and group.
	 *
	 * @return the directives removed
	 */
	public InstrumentationInfoResult removeInstrumentation(IClassName className, IMethodName methodName, String resourceName,
			String tracerType, String groupName, boolean redefineTree) {
		// The matches are converted including inactive ones, so inactive directives are removed
		// too; group directives are never removed here.
		InstrumentationInfoResult result = toInstrumentationInfoResult(selectMatchingDirectives(className, methodName, resourceName, tracerType, groupName), true);
		if (!result.isError()) {
			// Each row is deleted in its own transaction, and a failure marks the result while the
			// loop continues with the rest.
			deleteDirectives(result.getInstrumentationInfos(), result);
		}
		return result;
	}

	private void deleteDirectives(List infos, DynamicInstrumentationResult result) {
		for (Iterator i = infos.iterator(); i.hasNext();) {
			InstrumentationInfo info = (InstrumentationInfo) i.next();
			// A directive's line number is its directive id, as filled from the first column in
			// selectDirectives.
			DatabaseResult dbResult = update("delete from directive where directive_id = ?", new Object[] { Integer.valueOf(info.getLineNumber()) });
			if (dbResult.isError()) {
				databaseError(result, dbResult);
			}
		}
	}

	/**
	 * Removes the directive with this id if it is not permanent.
	 */
	public InstrumentationInfoResult removeTemporaryInstrumentation(int lineNumber, IClassName className, IMethodName methodName) {
		// The result still lists the directive when it is permanent and was therefore not deleted.
		InstrumentationInfoResult result = toInstrumentationInfoResult(getDynamicDirectiveById(lineNumber), true);
		if (result.isError()) {
			return result;
		}
		List temporary = new ArrayList();
		for (Iterator i = result.getInstrumentationInfos().iterator(); i.hasNext();) {
			InstrumentationInfo info = (InstrumentationInfo) i.next();
			if (!info.isPermanent()) {
				temporary.add(info);
			}
		}
		deleteDirectives(temporary, result);
		return result;
	}

	/**
	 * Makes the directives of the label permanent.
	 *
	 * @return the directives of the label
	 */
	public InstrumentationInfoResult makePermanent(String labelName) {
		// Every directive with this label is updated in one statement, after which the whole label
		// is read back including inactive rows.
		DatabaseResult dbResult = update("update directive set is_permanent = ? where label = ?", new Object[] { Integer.valueOf(kTrue), labelName });
		if (dbResult.isError()) {
			return (InstrumentationInfoResult) databaseError(new InstrumentationInfoResult(), dbResult);
		}
		return getInstrumentationInfoByLabel(labelName, true);
	}

	/**
	 * Gives the directives on the class and method with the given resource, tracer and group the label.
	 *
	 * @return the directives labelled
	 */
	public InstrumentationInfoResult assignLabel(IClassName className, IMethodName methodName, String labelName, String resourceName,
			String tracerType, String groupName) {
		InstrumentationInfoResult found = toInstrumentationInfoResult(selectMatchingDirectives(className, methodName, resourceName, tracerType, groupName), true);
		if (found.isError()) {
			return found;
		}
		// Rows are relabelled one by one; a failure returns at once, leaving earlier rows
		// relabelled and later ones with their old label in both the database and the result.
		for (Iterator i = found.getInstrumentationInfos().iterator(); i.hasNext();) {
			InstrumentationInfo info = (InstrumentationInfo) i.next();
			DatabaseResult dbResult = update("update directive set label = ? where directive_id = ?",
					new Object[] { labelName, Integer.valueOf(info.getLineNumber()) });
			if (dbResult.isError()) {
				return (InstrumentationInfoResult) databaseError(found, dbResult);
			}
			info.setLabelName(labelName);
		}
		return found;
	}

	/**
	 * Stores a permanent directive: a conditional one when a calling class and method are given.
	 */
	public DynamicInstrumentationResult createPermanentDirective(IClassName className, IMethodName methodName, String labelName,
			String resourceName, String tracerType, String groupName, IClassName callingClassName, IMethodName callingMethodName) {
		// A directive becomes conditional only when both the calling class and the calling method
		// are given.
		int type = (callingClassName != null && callingMethodName != null) ? kDirectiveTypeConditional : kDirectiveTypeMethod;
		DatabaseResult[] dbResult = new DatabaseResult[1];
		insertDirective(type, className, methodName, labelName, resourceName, tracerType, groupName, true, true, callingClassName,
				callingMethodName, dbResult);
		if (dbResult[0].isError()) {
			return databaseError(new DynamicInstrumentationResult(), dbResult[0]);
		}
		// The new directive's id is not returned, only a normal status.
		return new DynamicInstrumentationResult(DynamicInstrumentationResult.kNormalStatus);
	}

	// ********************************************************
	// Group directives
	// ********************************************************

	public GroupInstrumentationInfoResult getGroupsDirectives() {
		// Only group-type rows are read, and each is reported with its id, name, activity, static
		// activity, permanence and label.
		DynamicDirectivesResult directives = selectDirectives("where d.directive_type = ?", new Object[] { Integer.valueOf(kDirectiveTypeGroup) });
		if (directives.isError()) {
			GroupInstrumentationInfoResult error = new GroupInstrumentationInfoResult(directives.getStatus());
			error.setException(directives.getException());
			return error;
		}
		GroupInstrumentationInfoResult result = new GroupInstrumentationInfoResult(DynamicInstrumentationResult.kNormalStatus);
		for (Iterator i = directives.getDynamicDirectiveCollection().iterator(); i.hasNext();) {
			DatabaseDirectiveInfo group = (DatabaseDirectiveInfo) i.next();
			result.addGroupIntrumentationInfo(group.getLineNumber(), group.getGroupName(), group.isActive(), group.isStaticActive(),
					group.isPermanent(), group.getLabel(), true, group.isPermanent());
		}
		return result;
	}

	public GroupInstrumentationInfoResult makePermanentGroupDirectives() {
		// Marks every group directive permanent at once, then returns the refreshed group list.
		DatabaseResult dbResult = update("update directive set is_permanent = ? where directive_type = ?",
				new Object[] { Integer.valueOf(kTrue), Integer.valueOf(kDirectiveTypeGroup) });
		if (dbResult.isError()) {
			return (GroupInstrumentationInfoResult) databaseError(new GroupInstrumentationInfoResult(), dbResult);
		}
		return getGroupsDirectives();
	}

	/**
	 * Turns the group on or off, storing its group directive when it has none yet.
	 *
	 * @param status 0 makes a new group directive permanent (as for addInstrumentation)
	 */
	public GroupInstrumentationInfoResult setGroupDirective(String groupName, boolean turnOn, int status) {
		DynamicDirectivesResult existing = selectDirectives("where d.directive_type = ? and d.group_name = ?",
				new Object[] { Integer.valueOf(kDirectiveTypeGroup), groupName });
		if (existing.isError()) {
			GroupInstrumentationInfoResult error = new GroupInstrumentationInfoResult(existing.getStatus());
			error.setException(existing.getException());
			return error;
		}
		DatabaseResult dbResult;
		// With no row for the group, one is inserted; its activity follows turnOn and it is
		// permanent only for status 0. An existing row only has its is_active changed, and status
		// is ignored.
		if (existing.getDynamicDirectiveCollection().isEmpty()) {
			DatabaseResult[] inserted = new DatabaseResult[1];
			insertDirective(kDirectiveTypeGroup, null, null, null, null, null, groupName, turnOn, status == 0, null, null, inserted);
			dbResult = inserted[0];
		} else {
			dbResult = update("update directive set is_active = ? where directive_type = ? and group_name = ?",
					new Object[] { Integer.valueOf(turnOn ? kTrue : kFalse), Integer.valueOf(kDirectiveTypeGroup), groupName });
		}
		if (dbResult.isError()) {
			return (GroupInstrumentationInfoResult) databaseError(new GroupInstrumentationInfoResult(), dbResult);
		}
		return getGroupsDirectives();
	}

	// ********************************************************
	// What the compiler log stored
	// ********************************************************

	/**
	 * The methods traced with tracers of the given resource name, or every traced method for a null
	 * one, as class and method pairs.
	 */
	public DynamicInstrumentationResult getMethodCalls(final String metric) {
		// The TreeSet keeps the pairs sorted and drops any that compare equal.
		final TreeSet pairs = new TreeSet();
		DatabaseResult dbResult = new DatabaseTransaction(getManager()) {
			protected void defineTransaction() throws SQLException {
				PreparedStatement s;
				// A null metric lists methods whose skip status is traced; otherwise it lists
				// distinct methods with a stored trace of that resource.
				if (metric == null) {
					s = getPreparedStatement("select c.class_name, m.method_name from method m join class c on c.class_id = m.class_id where m.skip_status = ?");
					s.setInt(1, kSkipStatusTraced);
				} else {
					s = getPreparedStatement("select distinct c.class_name, m.method_name from method_trace t join method m on m.method_id = t.method_id "
							+ "join class c on c.class_id = m.class_id where t.tracer_resource = ?");
					s.setString(1, metric);
				}
				ResultSet rs = s.executeQuery();
				try {
					while (rs.next()) {
						DynamicInstrumentationResult.ClassMethodPair pair = new DynamicInstrumentationResult.ClassMethodPair(rs.getString(1), rs.getString(2));
						pair.setInstrumented(true);
						pairs.add(pair);
					}
				} finally {
					rs.close();
				}
			}
		}.executeTransaction();
		if (dbResult.isError()) {
			return databaseError(new DynamicInstrumentationResult(), dbResult);
		}
		DynamicInstrumentationResult result = new DynamicInstrumentationResult(DynamicInstrumentationResult.kNormalStatus);
		result.setCodeCollection(pairs);
		return result;
	}

	/**
	 * The methods the given one calls, each once, in their order, as the compiler log stored them.
	 */
	public MethodCallsResult getMethodCalls(final IClassName className, final IMethodName methodName) {
		final List calls = new ArrayList();
		DatabaseResult dbResult = new DatabaseTransaction(getManager()) {
			protected void defineTransaction() throws SQLException {
				PreparedStatement s = getPreparedStatement("select mc.class_name, mc.method_name, mc.method_Type from methodcall mc "
						+ "join method m on m.method_id = mc.method_id join class c on c.class_id = m.class_id "
						+ "where c.class_name = ? and m.method_name = ? order by mc.call_order");
				s.setString(1, className.getContainerAndPackageAndNameString());
				s.setString(2, methodName.getNameAndSignatureString());
				ResultSet rs = s.executeQuery();
				try {
					while (rs.next()) {
						// Each call's method is its method column followed by its type column, so
						// a callee's name and type form one string.
						DynamicInstrumentationResult.ClassMethodPair call = new DynamicInstrumentationResult.ClassMethodPair(rs.getString(1), rs.getString(2) + rs.getString(3));
						// each compilation of the method stored its calls again
						if (!calls.contains(call)) {
							calls.add(call);
						}
					}
				} finally {
					rs.close();
				}
			}
		}.executeTransaction();
		if (dbResult.isError()) {
			return (MethodCallsResult) databaseError(new MethodCallsResult(), dbResult);
		}
		MethodCallsResult result = new MethodCallsResult(DynamicInstrumentationResult.kNormalStatus);
		result.setMethodCalls(calls);
		// The requested class is given in the same string form that the query matched on.
		result.setRequestedClassName(className.getContainerAndPackageAndNameString());
		return result;
	}

	/**
	 * Drops the tracers the compiler log stored for the method, which its next compilation stores
	 * again.
	 */
	public DynamicInstrumentationResult cleanTransientData(IClassName className, IMethodName methodName) {
		// Only the stored traces of the method are deleted; its directives and class and method
		// rows stay.
		DatabaseResult dbResult = update("delete from method_trace where method_id in (select m.method_id from method m join class c "
				+ "on c.class_id = m.class_id where c.class_name = ? and m.method_name = ?)",
				new Object[] { className.getContainerAndPackageAndNameString(), methodName.getNameAndSignatureString() });
		if (dbResult.isError()) {
			return databaseError(new DynamicInstrumentationResult(), dbResult);
		}
		return new DynamicInstrumentationResult(DynamicInstrumentationResult.kNormalStatus);
	}

	/**
	 * Drops the tracers the compiler log stored for every method of the class.
	 */
	public DynamicInstrumentationResult cleanTransientClassData(IClassName className) {
		// Matches the class_id column of method_trace, so every traced method of the class is
		// cleared in one statement.
		DatabaseResult dbResult = update("delete from method_trace where class_id in (select class_id from class where class_name = ?)",
				new Object[] { className.getContainerAndPackageAndNameString() });
		if (dbResult.isError()) {
			return databaseError(new DynamicInstrumentationResult(), dbResult);
		}
		return new DynamicInstrumentationResult(DynamicInstrumentationResult.kNormalStatus);
	}

	public IClassName getClassName(String className) {
		try {
			// Any parse failure yields null rather than an exception, for the caller to check.
			return ClassName.getClassName(className);
		} catch (Exception e) {
			return null;
		}
	}

	public IMethodName getMethodName(String methodName) {
		try {
			// Any parse failure yields null rather than an exception, for the caller to check.
			return MethodName.getMethodName(methodName);
		} catch (Exception e) {
			return null;
		}
	}

	// ********************************************************
	// Class redefinition
	// ********************************************************

	public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream oldBytes) {
		IModuleFeedbackChannel feedback = getFeedback();
		// Redefinition only logs here; the database is not changed.
		if (feedback != null && feedback.isDebugEnabled()) {
			feedback.debug(kModule, "Redefined class " + redefinedClass.getName());
		}
	}

	public void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream oldBytes) {
		IModuleFeedbackChannel feedback = getFeedback();
		if (feedback != null) {
			// Logged at debug level without first checking isDebugEnabled, unlike the redefinition
			// message above.
			feedback.debug(kModule, "Unable to redefine class " + candidate.getName() + ": " + exception.getMessage());
		}
	}
}
