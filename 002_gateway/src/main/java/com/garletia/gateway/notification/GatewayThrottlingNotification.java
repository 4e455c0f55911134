/*
 * Describes one throttling outcome for a gateway policy as a Mule custom notification. Each static
 * factory fixes one action code. Each instance carries the event's message as its source, together
 * with the policy id, the policy name and the whole event, so a receiver can read all of them.
 * Actions are told apart only by the integer code passed to the parent.
 */
package com.garletia.gateway.notification;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.context.notification.BlockingServerEvent;
import org.mule.context.notification.CustomNotification;

public class GatewayThrottlingNotification extends CustomNotification implements BlockingServerEvent {

  /**
   * Base of the action-code block; each action below is this value plus a small offset, giving
   * 110001 to 110004.
   */
  public static final int GATEWAY_THROTTLING_EVENT_ACTION_START_RANGE = 110000;

  public static final int THROTTLING_STARTED_ACTION = 110001;
  public static final int MESSAGE_DISCARD_ACTION = 110002;
  public static final int MESSAGE_DELAYED_ACTION = 110003;
  public static final int THROTTLING_ERROR_ACTION = 110004;

  private final Integer policyId;
  private final String policyName;
  private final MuleEvent muleEvent;

  /**
   * The message is read from the event before anything is stored, so a null event fails here;
   * policy id and name are stored unchecked and may be null.
   */
  public GatewayThrottlingNotification(int action, MuleEvent event, Integer policyId, String policyName) {
    super(event.getMessage(), action);
    this.policyId = policyId;
    this.policyName = policyName;
    this.muleEvent = event;
  }

  public static GatewayThrottlingNotification createMessageDiscardNotification(MuleEvent muleEvent, Integer policyId,
                                                                               String policyName) {
    return new GatewayThrottlingNotification(MESSAGE_DISCARD_ACTION, muleEvent, policyId, policyName);
  }

  public static GatewayThrottlingNotification createMessageDelayedNotification(MuleEvent muleEvent, Integer policyId,
                                                                               String policyName) {
    return new GatewayThrottlingNotification(MESSAGE_DELAYED_ACTION, muleEvent, policyId, policyName);
  }

  public static GatewayThrottlingNotification createThrottlingStartedNotification(MuleEvent muleEvent, Integer policyId,
                                                                                  String policyName) {
    return new GatewayThrottlingNotification(THROTTLING_STARTED_ACTION, muleEvent, policyId, policyName);
  }

  public static GatewayThrottlingNotification createThrottlingErrorNotification(MuleEvent muleEvent, Integer policyId,
                                                                                String policyName) {
    return new GatewayThrottlingNotification(THROTTLING_ERROR_ACTION, muleEvent, policyId, policyName);
  }

  /**
   * Narrows the parent's source to a MuleMessage, which holds because the constructor always
   * passes event.getMessage() as the source.
   */
  @Override
  public MuleMessage getSource() {
    return (MuleMessage) super.getSource();
  }

  public Integer getPolicyId() {
    return policyId;
  }

  public String getPolicyName() {
    return policyName;
  }

  public MuleEvent getMuleEvent() {
    return muleEvent;
  }
}
