/*
 * Chooses how push data is queried: for each kind of entity it returns either the name of a
 * predefined named query or the start of a JPQL statement that the filter's predicate builder
 * completes. Each build*Selector method reads up to three values inherited from the query: the key
 * set of params(), the count() field name and the filter(). A null count means rows are fetched,
 * and a non-null one means a count query. The order of the branches sets precedence when several
 * keys are present. Most branches log the chosen name or prefix at debug level before returning
 * it.
 */
package com.ibm.mfp.push.server.core;

import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.result.filter.sql.ApplicationPredicateSQLBuilder;
import com.ibm.mfp.push.server.result.filter.sql.DevicePredicateSQLBuilder;
import com.ibm.mfp.push.server.result.filter.sql.SubscriptionPredicateSQLBuilder;
import com.ibm.mfp.push.server.result.filter.sql.TagPredicateSQLBuilder;

import java.util.Set;

/**
 * Instances are created only through the package-private constructor. The class holds no state of
 * its own beyond the shared static logger.
 */
public class PushServiceDBQuery<F> extends PushServiceQuery<F> {
	private static final PushWorksLogger logger = new PushWorksLogger(PushServiceDBQuery.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * PushServiceDBQueryBuilder.build passes itself here, so params, count and filter all come
	 * from the builder's settings.
	 */
	PushServiceDBQuery(PushServiceQueryBuilder<F> builder) {
		super(builder);
	}

	@Override
	String buildMessageSelector() {
		// Only the presence of keys matters in these selectors; the parameter values are never
		// read.
		Set<String> params = params().keySet();
		if (params.contains("applicationId")) { // if the query is for messages,filter on applicationId
			return "PushMessage.getByIdAndAppId";
		}
		return "PushMessage.getById";
	}

	@Override
	String buildAppSelector() {
		Set<String> params = params().keySet();
		// Any non-null count picks a count query, and for applications the counted field name
		// itself is never compared.
		if (this.count() == null) {
			if (this.filter() == null) {
				// With no filter, a "name" key picks the single-application lookup; params {name}
				// return PushApplication.getById, and empty params return getAll.
				if (params.contains("name")) {
					String selectorString = "PushApplication.getById";
					logger.debug("buildAppSelector()", "selectorString is " + selectorString);
					return selectorString;
				} else {
					String selectorString = "PushApplication.getAll";
					logger.debug("buildAppSelector()", "selectorString is " + selectorString);
					return selectorString;
				}

			} else {
				// The prefix ends in "WHERE ", so the builder must supply the whole condition. The
				// cast throws ClassCastException if the filter is a different builder type.
				String selectorString = "SELECT a FROM PushApplication a WHERE ";
				logger.debug("buildAppSelector()", "selectorString is " + selectorString);
				return ((ApplicationPredicateSQLBuilder) this.filter()).build(selectorString);
			}
		} else {
			if (this.filter() == null) {
				String selectorString = "PushApplication.getCountById";
				logger.debug("buildAppSelector()", "selectorString is " + selectorString);
				return selectorString;
			} else {
				String selectorString = "SELECT COUNT(a.name) FROM PushApplication a WHERE ";
				logger.debug("buildAppSelector()", "selectorString is " + selectorString);
				return ((ApplicationPredicateSQLBuilder) this.filter()).build(selectorString);
			}
		}
	}

	@Override
	String buildEnvSelector() {
		{

			Set<String> params = params().keySet();
			// Both keys are needed for the single-environment query. "application.name" alone
			// falls to the next branch, and "platform" alone falls through to getAll.
			if (params.contains("application.name") && params.contains("platform")) {
				String selectorString = "PushEnvironment.getByEnvironment";
				logger.debug("buildEnvSelector()", "selectorString is " + selectorString);
				return selectorString;
			} else if (params.contains("application.name")) {
				String selectorString = "PushEnvironment.getEnvironmentsOfApp";
				logger.debug("buildEnvSelector()", "selectorString is " + selectorString);
				return selectorString;
			} else {
				String selectorString = "PushEnvironment.getAll";
				logger.debug("buildEnvSelector()", "selectorString is " + selectorString);
				return selectorString;
			}
		}

	}

	@Override
	String buildTagSelector() {
		Set<String> params = params().keySet();
		if (this.count() == null) {
			// "name" is checked before the filter, so a filter set together with a name key is
			// ignored.
			if (params.contains("name")) {
				String selectorString = "Tag.getByName";
				logger.debug("buildTagSelector()", "selectorString is " + selectorString);
				return selectorString;
			} else if (this.filter() == null) {
				String selectorString = "Tag.getAll";
				logger.debug("buildTagSelector()", "selectorString is " + selectorString);
				return selectorString;
			} else {
				// The prefix carries the :application_name parameter, which must be bound when the
				// statement runs. The predicate builder appends its conditions after the trailing
				// AND.
				String selectorString = "SELECT t FROM PushTag t WHERE t.application.name = :application_name AND ";
				logger.debug("buildTagSelector()", "selectorString is " + selectorString);
				return ((TagPredicateSQLBuilder) this.filter()).build(selectorString);
			}
		} else {
			// Any count field with any filter gives this same named query.
			String selectorString = "Tag.getCountOfDeviceByAppId";
			logger.debug("buildTagSelector()", "selectorString is " + selectorString);
			return selectorString;
		}
	}

	@Override
	String buildDeviceSelector() {
		Set<String> params = params().keySet();

		if (count() == null) {
			// The multi-valued keys are tested first, with precedence userIds, then deviceIds,
			// then platforms. For example, {deviceIds, platforms} returns PushDevice.getByIds.
			if (params.contains("userIds") || params.contains("deviceIds") || params.contains("platforms")) {
				if (params.contains("userIds")) {
					String selectorString = "PushDevice.getByConsumerIds";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return selectorString;
				} else if (params.contains("deviceIds")) {
					String selectorString = "PushDevice.getByIds";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return selectorString;
				} else {
					String selectorString = "PushDevice.getByPlatforms";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return selectorString;
				}
			} else if (params.contains("applicationId")) {
				if (params.contains("deviceId")) {
					String selectorString = "PushDevice.getById";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return selectorString;
				} else if (params.contains("userId")) {
					// The filtered form fixes both the application and the user before the
					// builder's predicates are added. Without a filter it falls back to the named
					// query below.
					if (this.filter() != null) {
						String selectorString = "SELECT d FROM PushDevice d WHERE d.applicationId = :applicationId AND d.userId = :userId AND ";
						logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
						return ((DevicePredicateSQLBuilder) this.filter()).build(selectorString);
					}
					String selectorString = "PushDevice.getByConsumerId";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return selectorString;
				} else if (params.contains("token")) {
					String selectorString = "PushDevice.getDeviceByAppIdAndToken";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return selectorString;
				} else if (this.filter() == null) {
					String selectorString = "PushDevice.getAll";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return selectorString;
				} else {
					String selectorString = "SELECT d FROM PushDevice d WHERE d.applicationId = :applicationId AND ";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return ((DevicePredicateSQLBuilder) this.filter()).build(selectorString);
				}
			} else {
				// Without an applicationId the choice is token lookup or getDevicesByDeviceID. The
				// latter is also the result for empty params.
				if (params.contains("token")) {
					String selectorString = "PushDevice.getByToken";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return selectorString;
				} else {
					String selectorString = "PushDevice.getDevicesByDeviceID";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return selectorString;
				}

			}
		} else {
			// The outer branch guarantees count is non-null here, so equals cannot throw.
			String count = this.count();
			// Counts distinct users, narrowed by platform when that key is present.
			if (count.equals("userId")) {
				if (params.contains("platform")) {
					if (this.filter() == null) {
						String selectorString = "PushDevice.getCountOfUsersByAppIdAndPlatform";
						logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
						return selectorString;
					} else {
						String selectorString = "SELECT COUNT(DISTINCT d.userId) FROM PushDevice d WHERE d.applicationId = :applicationId AND d.platform = :platform AND ";
						logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
						return ((DevicePredicateSQLBuilder) this.filter()).build(selectorString);
					}
				} else {
					if (this.filter() == null) {
						String selectorString = "PushDevice.getCountOfUsersByAppId";
						logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
						return selectorString;
					} else {
						String selectorString = "SELECT COUNT(DISTINCT d.userId) FROM PushDevice d WHERE d.applicationId = :applicationId AND ";
						logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
						return ((DevicePredicateSQLBuilder) this.filter()).build(selectorString);
					}
				}
			} else if (count.equals("deviceId") || count.equals("id")) {
				if (params.contains("userId")) {
					if (this.filter() == null) {
						String selectorString = "PushDevice.getCountOfDeviceByAppIdAndUserId";
						logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
						return selectorString;
					} else {
						String selectorString = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d WHERE d.applicationId = :applicationId AND d.userId = :userId AND ";
						logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
						return ((DevicePredicateSQLBuilder) this.filter()).build(selectorString);
					}
				} else if (params.contains("platform")) {
					if (this.filter() == null) {
						String selectorString = "PushDevice.getCountOfDeviceByAppIdAndPlatform";
						logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
						return selectorString;
					} else {
						String selectorString = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d WHERE d.applicationId = :applicationId AND d.platform = :platform AND ";
						logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
						return ((DevicePredicateSQLBuilder) this.filter()).build(selectorString);

					}
				} else {
					if (this.filter() == null) {
						String selectorString = "PushDevice.getCountOfDeviceByAppIdDeviceId";
						logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
						return selectorString;
					} else {
						String selectorString = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d WHERE d.applicationId = :applicationId AND ";
						logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
						return ((DevicePredicateSQLBuilder) this.filter()).build(selectorString);
					}
				}
			} else {
				// Any other count name counts rows by d.id without DISTINCT.
				if (this.filter() == null) {
					String selectorString = "PushDevice.getCountOfDeviceByAppId";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return selectorString;
				} else {
					String selectorString = "SELECT COUNT(d.id) FROM PushDevice d WHERE d.applicationId = :applicationId AND ";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return ((DevicePredicateSQLBuilder) this.filter()).build(selectorString);
				}
			}
		}
	}

 	/**
 	 * Logs under the subscription method's label and returns its argument unchanged, which lets
 	 * each branch log and return in one statement.
 	 */
 	private String logSubSelectorResult(String res) {
 		String selectorString = res;
		logger.debug("buildSubscriptionSelector()", "selectorString is " + selectorString);
		return selectorString;
 	}
	
 	@Override
 	String buildSubscriptionSelector() {
		Set<String> params = params().keySet();
		if (this.count() == null) {
			// Any plural key routes to a tag-set query. The application-scoped group is used when
			// "device.applicationId" is present. For example, {device.applicationId, tagNames,
			// device.deviceId} returns getByTagNamesDeviceId, because neither deviceIds nor
			// userIds is present.
			if (params.contains("userIds") || params.contains("deviceIds") || params.contains("tagNames")
					|| params.contains("platforms")) {
				if (params.contains("device.applicationId")) {
					if (params.contains("deviceIds") && params.contains("userIds")) {
						return logSubSelectorResult("PushSubscription.getByAppIdAndDeviceIdsAndUserIdsAndTags");
					} else if (params.contains("deviceIds")) {
						return logSubSelectorResult("PushSubscription.getByAppIdAndDeviceIdsAndTags");
					} else if (params.contains("userIds")) {
						return logSubSelectorResult("PushSubscription.getByAppIdAndUserIdsAndTags");
					} else if (params.contains("device.deviceId")) {
						return logSubSelectorResult("PushSubscription.getByTagNamesDeviceId");						
					} else {
						return logSubSelectorResult("PushSubscription.getByAppIdAndTags");						
					}
				} else {
					// Outside an application scope "device.deviceId" is not consulted, so only
					// deviceIds and userIds refine the result before getByTags.
					if (params.contains("deviceIds") && params.contains("userIds")) {
						return logSubSelectorResult("PushSubscription.getByDeviceIdsAndUserIdsAndTags");
					} else if (params.contains("deviceIds")) {
						return logSubSelectorResult("PushSubscription.getByDeviceIdsAndTags");						
					} else if (params.contains("userIds")) {
						return logSubSelectorResult("PushSubscription.getByUserIdsAndTags");						
					}
					return logSubSelectorResult("PushSubscription.getByTags");
				}
			} else {
				// Singular keys combine here. tagName is tested first, then device.deviceId and
				// userId in the order shown; {device.applicationId, tagName, userId} returns
				// getByTagAndUser.
				if (params.contains("device.applicationId")) {
					if (params.contains("tagName")) {						
						if (params.contains("device.deviceId")) {
							if (params.contains("userId")) {
								return logSubSelectorResult("PushSubscription.getByTagAndDeviceAndUser");
							}
							return logSubSelectorResult("PushSubscription.getByTagAndDevice");
						}
						if (params.contains("userId")) {
							return logSubSelectorResult("PushSubscription.getByTagAndUser");
						}
						return logSubSelectorResult("PushSubscription.getByTag");
					} else {
						if (params.contains("userId")) {
							if (params.contains("device.deviceId")) {
								return logSubSelectorResult("PushSubscription.getByDeviceAndUser");
							}
							return logSubSelectorResult("PushSubscription.getByUser");
						} else {
							if (params.contains("device.deviceId")) {
								return logSubSelectorResult("PushSubscription.getByDevice");
							}
							// The filter is consulted only when none of tagName, userId or
							// device.deviceId is present.
							if (this.filter() == null) {
								return logSubSelectorResult("PushSubscription.getAll");
							} else {
								String selectorString = "SELECT s FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND ";
								logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
								return ((SubscriptionPredicateSQLBuilder) this.filter()).build(selectorString);
							}
						}
					}
				} else {
					// Without an application id, the singular-key case depends only on
					// "device.deviceId"; tagName and userId are not tested.
					if (params.contains("device.deviceId")) {
						return logSubSelectorResult("PushSubscription.getDevicesByDeviceIdAndUserIdAndTag");
					}
					return logSubSelectorResult("PushSubscription.getByUserIdAndTag");
				}
			}
		} else {
			String count = this.count();
			// The tag-and-platform device count needs both "platforms" and "tagNames".
			// "device.platform" is checked only after that.
			if (count.equals("device.deviceId")) {
				if (params.contains("platforms") && params.contains("tagNames")) {
					return logSubSelectorResult("PushSubscription.getCountOfDevicesByTagsAndPlatform");
				}
				if (params.contains("device.platform")) {
					return logSubSelectorResult("PushSubscription.getCountOfDevicesByPlatform");
				}
				return logSubSelectorResult("PushSubscription.getCountOfDevices");
			} else if (count.equals("userId")) {
				// Platform takes precedence over tagName when both are given.
				if (params.contains("device.platform")) {
					return logSubSelectorResult("PushSubscription.getCountOfUsersByPlatform");
				} else if (params.contains("tagName")) {
					return logSubSelectorResult("PushSubscription.getCountOfUsersOfTagSubscription");
				}
				return logSubSelectorResult("PushSubscription.getCountOfUsers");
			} else {
				// Any other count name counts subscriptions, by tag, by application, or through
				// the filter's predicates.
				if (params.contains("tagName")) {
					return logSubSelectorResult("PushSubscription.getCountOfSubscriptionByTag");
				} else if (this.filter() == null) {
					return logSubSelectorResult("PushSubscription.getCountOfSubscriptionByAppId");
				} else {
					String selectorString = "SELECT COUNT(s.id) FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND ";
					logger.debug("buildDeviceSelector()", "selectorString is " + selectorString);
					return ((SubscriptionPredicateSQLBuilder) this.filter()).build(selectorString);
				}
			}
		}

	}

	@Override
	String buildWebhookFeedSelector() {
		// "name" is checked before "application_id". With neither key, null is returned with no
		// log entry.
		Set<String> paramNames = params().keySet();
		if (paramNames.contains("name")) {
			String selectorString = "Feed.getByAppIdAndTrigger";
			logger.debug("buildWebhookFeedSelector()", "selectorString is " + selectorString);
			return selectorString;
		} else if (paramNames.contains("application_id")) {
			String selectorString = "Feed.getById";
			logger.debug("buildWebhookFeedSelector()", "selectorString is " + selectorString);
			return selectorString;
		}
		return null;
	}

}
