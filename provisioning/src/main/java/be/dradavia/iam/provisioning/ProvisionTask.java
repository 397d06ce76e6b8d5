/*
 * Provisions one object to a target system. It takes a connection from the connector pool, maps
 * the local object into connector attributes, looks up the remote object by primary key, picks an
 * action from the local and remote states, runs that action on the connector and records the
 * outcome in a ProvisionResult. composeConnectorMap builds the attributes either by reading plain
 * keys from the object or by evaluating ${...} entries as SpEL against it. calculateAction checks
 * the target system's configured decisions before falling back to a fixed state table. ping and
 * provision both close any connection they obtained in a finally block.
 */
package be.dradavia.iam.provisioning;

import be.dradavia.iam.provisioning.connectors.ConnectorConnection;
import be.dradavia.iam.provisioning.connectors.ConnectorPool;
import be.dradavia.util.Action;
import be.dradavia.util.AttributeType;
import be.dradavia.util.MapUtils;
import be.dradavia.util.State;
import be.dradavia.util.provisioning.ProvisionDecision;
import be.dradavia.util.provisioning.TargetSystem;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class ProvisionTask {
	private static final String END_ACCO = "}";
	private static final String START_ACCO = "${";
	/**
	 * String.split takes a regex, so the dot is escaped to split mapping keys such as
	 * complex.deep1 on a literal dot.
	 */
	private static final String ESCAPED_DOT = "\\.";

	private static final Logger logger = LogManager
			.getLogger(ProvisionTask.class);

	/**
	 * One parser serves every call; doDynamicEvaluation builds a fresh evaluation context for each
	 * expression.
	 */
	private static final ExpressionParser parser = new SpelExpressionParser();

	/**
	 * pings the connector of the targetsystem, the status field of the
	 * returned provisionresult is filled when the ping succeeds
	 * 
	 * @param targetSystem
	 * @return
	 * @throws Exception
	 */
	public ProvisionResult ping(final TargetSystem targetSystem) throws Exception {
		// Taken outside the try, so an exception from the pool propagates to the caller instead of
		// becoming a result.
		ConnectorConnection connection = ConnectorPool.getInstance()
				.getConnectorForTargetSystem(targetSystem);
		ProvisionResult result = new ProvisionResult();
		boolean ok=false;
		try {
			ok=connection.getConnector().ping();
			// A false ping leaves status null rather than FAIL, and only the error path stamps the
			// finished time.
			if(ok){
				result.setStatus(ProvisionStatus.SUCCESS);
			}
		}catch(Exception e){
			// Stamping finished also computes timeTotal; the exception message becomes the error
			// code.
			result.setFinished(new Date());
			result.setErrorCode(e.getMessage());
			result.setErrorDetail(ExceptionUtils.getStackTrace(e));
			return result;
		}
		finally{
			if(connection!=null){
				connection.close();
			}
		}
		return result;
	}

	/**
	 * sync the targetsystemrelations this function returns a provisionresult
	 * with the status field filled
	 * 
	 * @param localState
	 * @param objectRepresentation
	 * @param mapping
	 * @param targetSystem
	 * @return
	 * @throws Exception
	 */
	public ProvisionResult provision(final State localState,
			Map<String, Object> objectRepresentation,
			final Map<String, String> mapping, final TargetSystem targetSystem)
			throws Exception {
		logger.debug("starting provisioning");
		// Constructed first so that its start time, and therefore timeTotal, includes the dumps
		// and the wait for a pool connection.
		ProvisionResult result = new ProvisionResult();
		MapUtils.dumpObjectMap(objectRepresentation);
		MapUtils.dump(mapping);
		ConnectorConnection connection = null;
		try {
			connection = ConnectorPool.getInstance()
					.getConnectorForTargetSystem(targetSystem);
			// The pool can hand back null; this is reported as FAIL with no remote state, no
			// action and zero timings.
			if (connection == null) {
				String error="can not get connection for targetsystem "+targetSystem.getName()+" check configuration and poolsize!";
				logger.error(error);
				result.setErrorDetail(error);
				return finish(result, localState, null, null,
						ProvisionStatus.FAIL, 0, 0);
			}
		} catch (Exception e) {
			String error="can not get connection for targetsystem "+targetSystem.getName()+" "+e;
			logger.error(error);
			result.setErrorDetail(error);
			result.setErrorCode(e.getMessage());
			return finish(result, localState, null,
					null, ProvisionStatus.FAIL, 0, 0);
		}

		// Declared before the try so the catch blocks can log the action chosen before a failure;
		// it is still null if the failure came earlier.
		Action action = null;
		try {
			// Throws a RuntimeException when no attribute is marked as primary key; the catch
			// below turns that into FAIL.
			TargetSystemAttribute primaryKeyAttribute = calculatePrimaryKeyAttribute(targetSystem);
			logger.debug("the id attribute is {}",primaryKeyAttribute.getName());
			Map<String, Object> mapped = composeConnectorMap(
					objectRepresentation, targetSystem, mapping);
			logger.debug("getting id {} from connector map ",primaryKeyAttribute.getName());
			// The id comes from the composed connector map, so the primary key attribute must be
			// produced by the mapping.
			Object idObject = mapped.get(primaryKeyAttribute.getName());
			logger.debug("got id object {}",idObject);
			if (idObject == null) {
				String error="can not get id object with name "+primaryKeyAttribute.getName()+" from connector map";
				logger.error(error);
				for (String key : mapped.keySet()) {
					logger.debug("key {} value {}", key, mapped.get(key));
				}
				result.setErrorDetail(error);
				return finish(result, localState, null,
						null, ProvisionStatus.FAIL, 0, 0);
			}

			long findStart = System.currentTimeMillis();
			// ask remote state
			Map<String, Object> remoteObjectRepresentation = connection
					.getConnector().find(idObject.toString());
			long timeConnectorFind = System.currentTimeMillis() - findStart;
			// A null find result means ABSENT; any returned map, even an empty one, means PRESENT.
			State remoteState = remoteObjectRepresentation == null ? State.ABSENT
					: State.PRESENT;
			// decide action
			action = calculateAction(localState, remoteState,
					targetSystem);

			logger.info("the action is {} because remotestate is {} and localstate is {}",action.toString(), remoteState.toString(),localState.toString());

			String idString = mapped.get(primaryKeyAttribute.getName()).toString();
			// Passed to finish, which subtracts it from the finish time to give the connector
			// operation time.
			long operationStart = System.currentTimeMillis();

			// Only CREATE, UPDATE, DELETE, ARCHIVE and DISABLE are handled. DO_NOTHING finishes as
			// SUCCESS and any other action, such as UNCERTAIN, as FAIL.
			if (action.equals(Action.CREATE)) {
				// action create
				connection.getConnector().create(idString, mapped);
				// The create call returns no status, so only an exception turns a create into
				// FAIL.
				return finish(result, localState, remoteState,
						action, ProvisionStatus.SUCCESS, timeConnectorFind,
						operationStart);
			}
			if (action.equals(Action.UPDATE)) {
				// action update
				if (haveToUpdate(remoteObjectRepresentation, mapped,
						targetSystem)) {
					Map<String, Object> updated = connection.getConnector()
							.update(idString, mapped);
					// The connector signals a failed update by returning null.
					if (updated != null) {
						// update ok
						return finish(result, localState, remoteState,
								action, ProvisionStatus.SUCCESS,
								timeConnectorFind, operationStart);
					} else {
						return finish(result, localState, remoteState,
								action, ProvisionStatus.FAIL, timeConnectorFind,
								operationStart);
					}
				} else {
					// The remote object already matches, so the result reports DO_NOTHING with
					// SUCCESS, and the operation time covers only the comparison.
					action = Action.DO_NOTHING;
					return finish(result, localState, remoteState,
							action, ProvisionStatus.SUCCESS, timeConnectorFind,
							operationStart);
				}
			}
			if (action.equals(Action.DELETE)) {
				// action delete
				connection.getConnector().delete(idString);
				return finish(result, localState, remoteState,
						action, ProvisionStatus.SUCCESS, timeConnectorFind,
						operationStart);
			}
			// The fallback table never yields ARCHIVE; only a configured provision decision can
			// select it.
			if (action.equals(Action.ARCHIVE)) {
				// action archive
				connection.getConnector().archive(idString);
				return finish(result, localState, remoteState,
						action, ProvisionStatus.SUCCESS, timeConnectorFind,
						operationStart);
			}
			if (action.equals(Action.DISABLE)) {
				// action disable
				connection.getConnector().disable(idString);
				return finish(result, localState, remoteState,
						action, ProvisionStatus.SUCCESS, timeConnectorFind,
						operationStart);
			}
			// finish fills result in place, so the result returned after the finally block is this
			// same filled object.
			finish(result, localState, remoteState, action,
					action.equals(Action.DO_NOTHING) ? ProvisionStatus.SUCCESS : ProvisionStatus.FAIL,
					timeConnectorFind, operationStart);
		} catch (Exception e) {
			// Any exception discards the remote state and action and zeroes the timings; only the
			// message is kept, as error detail.
			logger.error("can not {}", action, e);
			result.setErrorDetail(e.getMessage());
			return finish(result, localState, null, null, ProvisionStatus.FAIL, 0, 0);
		}catch (Error e) {
			// Errors are also turned into a FAIL result instead of propagating, and the finally
			// block still closes the connection.
			logger.error("can not {}", action, e);
			result.setErrorDetail(e.getMessage());
			return finish(result, localState, null, null, ProvisionStatus.FAIL, 0, 0);
		
		}
		
		finally {
			if (connection != null) {
				connection.close();
			}
		}
		return result;
	}

	/**
	 * timeConnectorOperationStarted is an epoch time in milliseconds. The operation time is now
	 * minus that value, e.g. start 5000 and now 5040 give 40; a start of 0 (no operation) gives 0.
	 */
	private ProvisionResult finish(ProvisionResult provisionResult,
			State localState, State remoteState, Action action,
			ProvisionStatus status, long timeConnectorFind,
			long timeConnectorOperationStarted) {
		// Setting finished also sets timeTotal from the moment the result was constructed.
		provisionResult.setFinished(new Date());
		provisionResult.setStatus(status);
		provisionResult.setLocalState(localState);
		provisionResult.setRemoteState(remoteState);
		provisionResult.setAction(action);
		provisionResult.setTimeConnectorFind(timeConnectorFind);
		provisionResult.setTimeConnectorOperation(timeConnectorOperationStarted == 0 ? 0
				: System.currentTimeMillis() - timeConnectorOperationStarted);

		return provisionResult;
	}

	/**
	 * are the objects that have to be updated identical?
	 * 
	 * @param remoteObjectRepresentation
	 * @param mapped
	 * @param targetSystem
	 * @return
	 */
	private boolean haveToUpdate(
			Map<String, Object> remoteObjectRepresentation,
			Map<String, Object> mapped, TargetSystem targetSystem) {
		// Defaults to updating; only the identical-check below can turn it off.
		boolean haveToUpdate = true;
		logger.debug("targetSystem.isUpdateIfIdentical [{}]",targetSystem.isUpdateIfIdentical());
		// only detect identical if updateifidentical is false
		if (!targetSystem.isUpdateIfIdentical()) {
			boolean identical = true;
			Object calculated=null;
			Object remote=null;
			// Only keys of the composed map are compared, so extra remote attributes never force
			// an update, and keys with null values are skipped.
			for (String key : mapped.keySet()) {
				calculated=mapped.get(key);
				if (calculated != null) {
					remote=remoteObjectRepresentation.get(key);
					// equals is type-sensitive: Integer 5 against Long 5, or against the string 5,
					// counts as different and triggers an update; a key missing remotely compares
					// against null and differs too.
					if (!calculated.equals(remote)) {
						logger.info("attribute {} is not identical [{}] does not match [{}]", key,calculated,remote);
						identical = false;
					}
				} else {
					logger.info("key {} not found in mapped", key);
				}
			}
			if (identical) {
				haveToUpdate = false;
			}
			logger.info("have to update [{}] because of isUpdateIfIdentical [{}] identical [{}]",
					haveToUpdate, targetSystem.isUpdateIfIdentical(), identical);
		} else {
			logger.info("have to update [{}] because of isUpdateIfIdentical [{}]",
					haveToUpdate, targetSystem.isUpdateIfIdentical());

		}
		return haveToUpdate;
	}

	/**
	 * The first attribute flagged as primary key wins, following the target system's attribute
	 * order.
	 */
	public TargetSystemAttribute calculatePrimaryKeyAttribute(
			TargetSystem targetSystem) {
		for (TargetSystemAttribute attribute : targetSystem
				.getTargetSystemAttributes()) {
			if (attribute.isPrimaryKey()) {
				return attribute;
			}
		}
		throw new RuntimeException(
				"the primary key attribute is not found for targetsystem ["
						+ targetSystem.getName() + "]");
	}

	/**
	 * Configured decisions are checked in list order and the first one matching both states wins.
	 * Without a match the table applies: ABSENT/ABSENT gives DO_NOTHING, ABSENT/PRESENT gives
	 * DELETE, PRESENT/ABSENT gives CREATE, PRESENT/PRESENT gives UPDATE and DISABLED/PRESENT gives
	 * DISABLE.
	 */
	private Action calculateAction(final State localState,
			final State remoteState, final TargetSystem targetSystem) {
		logger.info("targetSystem {} localState {} remoteState {}", targetSystem.getName(), localState, remoteState);
		if (targetSystem.getProvisionDecisions() != null) {
			for (ProvisionDecision decision : targetSystem
					.getProvisionDecisions()) {
				if (decision.getLocalState().equals(localState)
						&& decision.getRemoteState().equals(remoteState)) {
					return decision.getAction();
				}
			}
		}

		if (localState.equals(State.ABSENT)) {
			if (remoteState.equals(State.ABSENT)) {
				return Action.DO_NOTHING;
			} else if (remoteState.equals(State.PRESENT)) {
				return Action.DELETE;
			}
		} else if (localState.equals(State.PRESENT)) {
			if (remoteState.equals(State.ABSENT)) {
				return Action.CREATE;
			} else if (remoteState.equals(State.PRESENT)) {
				return Action.UPDATE;
			}
		}else if(localState.equals(State.DISABLED) && remoteState.equals(State.PRESENT)){
				return Action.DISABLE;
		}
		// Every other pair, e.g. DISABLED local with ABSENT remote, yields UNCERTAIN, which
		// provision records as FAIL.
		return Action.UNCERTAIN;
	}

	/**
	 * takes the object representation and the targetsystem attributes with
	 * mapping and fills in values from the object representation
	 * 
	 * @param objectRepresentation
	 * @param targetSystem
	 * @param mapping
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> composeConnectorMap(
			final Map<String, Object> objectRepresentation,
			final TargetSystem targetSystem, final Map<String, String> mapping)
			throws Exception {
		long start=System.currentTimeMillis();
		// A null mapping returns the given object map itself, so the caller gets that same map
		// instance back.
		if (mapping == null) {
			logger.info("empty mapping, assuming objectRepresentation contains correct values");
			return objectRepresentation;
		}
		if (objectRepresentation == null) {
			logger.error("objectrepresentation is null, user found in ids query but not returing in id query?");
			throw new Exception(
					"objectrepresentation is null, user found in ids query but not returing in id query?");
		}
		Map<String, Object> targetMap = new HashMap<String, Object>();
		Object value = null;
		String localMappingName;
		try {
			String simplifiedKey;
			for (String key : mapping.keySet()) {
				logger.debug(" key {}", key);
				// For complex.deep1 the attribute name is complex and deep1 is the second-level
				// key; any further dotted parts are ignored.
				String[] splitted = key.split(ESCAPED_DOT);
				simplifiedKey = splitted[0];
				logger.debug("simplified key {}", simplifiedKey);
				// Mapping keys whose first part names no target system attribute produce nothing
				// in the result.
				for (TargetSystemAttribute attribute : targetSystem
						.getTargetSystemAttributes()) {
					// only handle provided attribute
					if (attribute.getName().equals(simplifiedKey)) {
						logger.debug("doing attribute {}", attribute.getName());
						localMappingName = mapping.get(key);
						logger.debug("local mapping name {}", localMappingName);
						// A mapping value that is neither an expression nor a key of the object
						// map yields null for the attribute.
						if (localMappingName != null
								&& localMappingName.startsWith(START_ACCO)) {
							// For "${ firstName }" the trimmed text between "${" and the last "}"
							// is evaluated. A value without "}" makes substring throw, which fails
							// the composition.
							String expression = localMappingName.substring(
									START_ACCO.length(),
									localMappingName.lastIndexOf(END_ACCO))
									.trim();

							value = doDynamicEvaluation(expression,
									objectRepresentation);
						} else if (objectRepresentation
								.containsKey(localMappingName)) {
							value = objectRepresentation.get(localMappingName);
						} else {
							value = null;
						}
						logger.debug("putting key {} to value {}",
								attribute.getName(), value);

						// For a MAP attribute, a dotted key builds a nested map. If the attribute
						// is multivalued, each entry appends its own one-entry map, so groups.a
						// and groups.b give [{a=..},{b=..}]. Otherwise the entries merge into one
						// map, giving {a=.., b=..}.
						if (attribute.getAttributeType().equals(
								AttributeType.MAP)) {
							// second level key, e.g. complex.deep1
							if (splitted.length > 1) {
								String secondLevel = key.split(ESCAPED_DOT)[1];
								// subMap
								logger.debug(
										"it's a map for attr {} localName {} value {}",
										attribute.getName(), localMappingName,
										value);
								Map<String, Object> map;
								if (attribute.isMultiValued()) {
									@SuppressWarnings("unchecked")
									List<Map<String, Object>> list = (List<Map<String, Object>>) targetMap
											.get(attribute.getName());
									map = new HashMap<String, Object>();
									if (list != null) {
										map.put(secondLevel, value);
									} else {
										list = new ArrayList<Map<String, Object>>();
										map.put(secondLevel, value);
									}
									list.add(map);
									targetMap.put(attribute.getName(), list);
								} else {
									map = (Map<String, Object>) targetMap
											.get(attribute.getName());
									if (map != null) {
										map.put(secondLevel, value);
									} else {
										map = new HashMap<String, Object>();
										map.put(secondLevel, value);
									}
									targetMap.put(attribute.getName(), map);
								}
							} else {
								// Without a second-level key the value is stored as is, replacing
								// any submap built earlier for this attribute.
								targetMap.put(attribute.getName(), value);
							}
						} else {
							targetMap.put(attribute.getName(), value);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("can not compose the connector mapping", e);
			// Rethrown after logging; provision catches it and records FAIL.
			throw e;
		}

		logger.info("composed the connectormap in [{}]ms", System.currentTimeMillis()-start);
		return targetMap;
	}

	private Object doDynamicEvaluation(final String evaluationExpression,
			final Map<String, Object> objectRepresentation) {
		// Parsed on every call; the result type is whatever the expression produces.
		Expression exp = parser.parseExpression(evaluationExpression);
		StandardEvaluationContext context = new StandardEvaluationContext(
				objectRepresentation);
		// With MapAccessor and the object map as root, bare names read map entries, e.g. firstName
		// + ' ' + lastName joins two values.
		context.addPropertyAccessor(new MapAccessor());
		return exp.getValue(context);
	}
}
