/*
 * Decorates a throttling policy with a policy id and name, firing a gateway throttling
 * notification around each decision so that started, delayed, discarded and failed outcomes are
 * reported with those two values. throttle delegates the real decision and maps its result to a
 * notification. isValidRequest handles the deny-all case without calling the delegate and writes
 * the rejection straight onto the message. Statistics and disposal pass through to the wrapped
 * policy.
 */
package com.garletia.gateway.throttling;

import com.garletia.gateway.UnauthorizedException;
import com.garletia.gateway.notification.GatewayThrottlingNotification;
import com.garletia.mule.throttling.policy.AnalyticsNotifier;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatistics;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatisticsNotSupportedException;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleEvent;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.module.http.api.HttpConstants;
import org.mule.module.http.internal.listener.HttpMessageProcessorTemplate;

public class IdWrappedThrottlingPolicy implements ThrottlingPolicy, AnalyticsNotifier {

    protected static transient Log logger = LogFactory.getLog(IdWrappedThrottlingPolicy.class);

    protected Integer id;
    protected String policyName;
    protected ThrottlingPolicy throttlingPolicy;
    protected ServerNotificationManager notificationManager;

    /**
     * A null delegate is refused at construction, so later calls can use it without checks; the
     * notification manager is stored as given.
     */
    public IdWrappedThrottlingPolicy(ThrottlingPolicy throttlingPolicy, ServerNotificationManager notificationManager, Integer policyId, String policyName) {
        if (throttlingPolicy == null) {
            throw new UnauthorizedException("Throttling policy cannot be set.");
        }
        this.throttlingPolicy = throttlingPolicy;
        this.id = policyId;
        this.policyName = policyName;
        this.notificationManager = notificationManager;
    }

    public ThrottlingPolicy getThrottlingPolicy() {
        return this.throttlingPolicy;
    }


    @Override
    public ThrottlingResponse throttle(MuleEvent event) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("About to send throttling started notification");
            }
            this.notificationManager.fireNotification(GatewayThrottlingNotification.createThrottlingStartedNotification(event, this.id, this.policyName));
            // The started notification is fired before delegating, so it goes out even when the
            // delegate then throws.
            ThrottlingResponse throttleResponse = this.throttlingPolicy.throttle(event);
            // Delay is checked before discard, so a response that reports both yields only the
            // delayed notification; a response that reports neither fires nothing more.
            if (throttleResponse.delay()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("About to send message throttling exceeded and message delayed notification");
                }
                this.notificationManager.fireNotification(GatewayThrottlingNotification.createMessageDelayedNotification(event, this.id, this.policyName));
            } else if (throttleResponse.discard()) {
              notifyMessageDiscarded(event);
            }
            return throttleResponse;
        } catch (Exception ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("About to send throttling error notification");
            }
            // On any exception the message gets an HTTP 500 status through setProperty, an error
            // notification is fired, and the same exception is rethrown to the caller.
            event.getMessage().setProperty("http.status", HttpConstants.HttpStatus.INTERNAL_SERVER_ERROR);
            this.notificationManager.fireNotification(GatewayThrottlingNotification.createThrottlingErrorNotification(event, this.id, this.policyName));
            throw ex;
        }
    }

    /**
     * Returns false only for a deny-all delegate. Before returning, it fires a started
     * notification, sets the response status, body and content type from that policy, and fires an
     * error notification. Any other delegate returns true with no side effects.
     */
    public boolean isValidRequest(MuleEvent muleEvent) {
        if (this.throttlingPolicy != null && this.throttlingPolicy instanceof UnauthorizedThrottlingPolicy) {
            this.notificationManager.fireNotification(GatewayThrottlingNotification.createThrottlingStartedNotification(muleEvent, this.id, this.policyName));
            UnauthorizedThrottlingPolicy policy = (UnauthorizedThrottlingPolicy) this.throttlingPolicy;
            muleEvent.getMessage().setOutboundProperty("http.status", policy.getStatusCode());
            muleEvent.getMessage().setPayload(policy.getMessage());
            // A missing content type falls back to text/plain, so the rejection body always
            // carries one.
            if (policy.getContentType() != null)
                muleEvent.getMessage().setOutboundProperty("Content-Type", policy.getContentType());
            else
                muleEvent.getMessage().setOutboundProperty("Content-Type", "text/plain");
            this.notificationManager.fireNotification(GatewayThrottlingNotification.createThrottlingErrorNotification(muleEvent, this.id, this.policyName));
            return false;
        }
        return true;
    }

    @Override
    public ThrottlingPolicyStatistics getStatistics() throws ThrottlingPolicyStatisticsNotSupportedException {
        return this.throttlingPolicy.getStatistics();
    }

    @Override
    public void dispose() {
        this.throttlingPolicy.dispose();
    }

  /**
   * Public so that callers outside throttle can report a discard; it sets the outbound status
   * before firing, so the notification sees the discard status on the message.
   */
  public void notifyMessageDiscarded(MuleEvent muleEvent) {
    if (logger.isDebugEnabled()) {
      logger.debug("About to send message throttling exceeded and message discarded notification");
    }
    muleEvent.getMessage().setOutboundProperty("http.status",
                                          HttpMessageProcessorTemplate.MESSAGE_DISCARD_STATUS_CODE);
    this.notificationManager.fireNotification(GatewayThrottlingNotification.createMessageDiscardNotification(muleEvent, this.id, this.policyName));
  }
}
