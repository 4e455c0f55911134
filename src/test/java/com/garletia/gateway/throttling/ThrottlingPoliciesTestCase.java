/*
 * Drives the gateway's throttling wrappers against a bare Mule context and checks the verdicts,
 * the message's outbound properties and the throttling notifications raised. A listener registered
 * once collects every GatewayThrottlingNotification into a static list. Each test starts with that
 * list empty and with a fresh request-response event on a flow named api. wrap puts a policy
 * inside IdWrappedThrottlingPolicy with id 7, so assertNotified can check order, count and id;
 * recording gives policies with a fixed verdict that log each call.
 */
package com.garletia.gateway.throttling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.gateway.UnauthorizedException;
import com.garletia.gateway.notification.GatewayThrottlingNotification;
import com.garletia.mule.throttling.policy.CompositeThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatistics;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.notification.CustomNotificationListener;
import org.mule.api.context.notification.ServerNotification;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.module.http.api.HttpConstants;

public class ThrottlingPoliciesTestCase {

  private static MuleContext muleContext;
  /**
   * Static because the listener that fills it is registered once for the class; it is cleared
   * before each test.
   */
  private static final List<GatewayThrottlingNotification> notifications = new ArrayList<>();
  private MuleEvent event;

  @BeforeClass
  public static void startMule() throws Exception {
    muleContext = new DefaultMuleContextFactory().createMuleContext();
    muleContext.start();
    muleContext.registerListener(new CustomNotificationListener<ServerNotification>() {
      @Override
      public void onNotification(ServerNotification notification) {
        // Other server notifications are left out so that notification counts stay exact.
        if (notification instanceof GatewayThrottlingNotification) {
          notifications.add((GatewayThrottlingNotification) notification);
        }
      }
    });
  }

  @Before
  public void newRequest() {
    notifications.clear();
    // A new event per test keeps outbound properties set by one test from reaching the next.
    event = new DefaultMuleEvent(new DefaultMuleMessage("request", muleContext), MessageExchangePattern.REQUEST_RESPONSE,
                                 new Flow("api", muleContext));
  }

  @AfterClass
  public static void stopMule() {
    muleContext.dispose();
  }

  @Test
  public void unauthorizedRequestIsRefusedWithItsStatusBodyAndContentType() {
    // The wrapped unauthorized policy must be found through the composite and the wrapper. It must
    // refuse the request with its own status, body and content type, and raise a started then an
    // error notification carrying the wrapper's id and name.
    UnauthorizedThrottlingPolicy unauthorized = new UnauthorizedThrottlingPolicy("no client id", 403, "application/json");
    GatewayCompositePolicy policy = new GatewayCompositePolicy(new CompositeThrottlingPolicy(new ThrottlingPolicy[] {
        fixed(ThrottlingResponse.ACCEPTED), wrap(unauthorized)}));

    assertSame(unauthorized, policy.getUnauthorizedPolicy());
    assertFalse(policy.isValidRequest(event));
    assertEquals((Object) 403, event.getMessage().getOutboundProperty("http.status"));
    assertEquals("no client id", event.getMessage().getPayload());
    assertEquals("application/json", event.getMessage().getOutboundProperty("Content-Type"));
    assertNotified(GatewayThrottlingNotification.THROTTLING_STARTED_ACTION, GatewayThrottlingNotification.THROTTLING_ERROR_ACTION);
    assertEquals(Integer.valueOf(7), notifications.get(1).getPolicyId());
    assertEquals("client-id-enforcement", notifications.get(1).getPolicyName());

    // The one-argument form is expected to answer 401 as text/plain.
    assertFalse(new GatewayCompositePolicy(wrap(new UnauthorizedThrottlingPolicy("no client id"))).isValidRequest(event));
    assertEquals((Object) 401, event.getMessage().getOutboundProperty("http.status"));
    assertEquals("text/plain", event.getMessage().getOutboundProperty("Content-Type"));
  }

  @Test
  public void compositeWithoutUnauthorizedPolicyLetsTheRequestThrough() {
    // A discarding policy without an unauthorized one is expected to pass isValidRequest and raise
    // no notification.
    GatewayCompositePolicy policy = new GatewayCompositePolicy(wrap(fixed(ThrottlingResponse.DISCARDED)));

    assertNull(policy.getUnauthorizedPolicy());
    assertTrue(policy.isValidRequest(event));
    assertTrue(notifications.isEmpty());
  }

  @Test
  public void throttlingNotifiesDelayedAndDiscardedMessages() {
    // Delayed and discarded verdicts each raise a started notification and then their own; only
    // the discard is expected to set status 429.
    assertTrue(wrap(fixed(ThrottlingResponse.DELAYED)).throttle(event).delay());
    assertNotified(GatewayThrottlingNotification.THROTTLING_STARTED_ACTION, GatewayThrottlingNotification.MESSAGE_DELAYED_ACTION);

    notifications.clear();
    assertTrue(wrap(fixed(ThrottlingResponse.DISCARDED)).throttle(event).discard());
    assertNotified(GatewayThrottlingNotification.THROTTLING_STARTED_ACTION, GatewayThrottlingNotification.MESSAGE_DISCARD_ACTION);
    assertEquals((Object) 429, event.getMessage().getOutboundProperty("http.status"));
    assertEquals("client-id-enforcement", notifications.get(1).getPolicyName());
  }

  @Test
  public void throttlingAnUnauthorizedRequestNotifiesTheErrorAndRethrows() {
    try {
      // The exception must reach the caller with its own status and content type.
      wrap(new UnauthorizedThrottlingPolicy("no client id", 403, "application/json")).throttle(event);
      fail("The request was let through");
    } catch (UnauthorizedException e) {
      assertEquals(403, e.getStatusCode());
      assertEquals("application/json", e.getContentType());
    }
    // Here the status property is compared with the HttpStatus constant itself, not with an int as
    // in the other tests.
    assertEquals(HttpConstants.HttpStatus.INTERNAL_SERVER_ERROR, event.getMessage().getOutboundProperty("http.status"));
    assertNotified(GatewayThrottlingNotification.THROTTLING_STARTED_ACTION, GatewayThrottlingNotification.THROTTLING_ERROR_ACTION);
  }

  @Test
  public void compositeVerdictIsTheFirstDiscardElseAnyDelay() {
    // One list is shared by the three policies, so its size counts the calls across a whole
    // composite.
    List<ThrottlingResponse> asked = new ArrayList<>();
    ThrottlingPolicy delayed = recording(ThrottlingResponse.DELAYED, asked);
    ThrottlingPolicy accepted = recording(ThrottlingResponse.ACCEPTED, asked);
    ThrottlingPolicy discarded = recording(ThrottlingResponse.DISCARDED, asked);

    assertEquals(ThrottlingResponse.ACCEPTED, new CompositeThrottlingPolicy(new ThrottlingPolicy[] {accepted, accepted}).throttle(event));
    // A later ACCEPTED does not undo an earlier DELAYED.
    assertEquals(ThrottlingResponse.DELAYED, new CompositeThrottlingPolicy(new ThrottlingPolicy[] {delayed, accepted}).throttle(event));
    // Cleared so the count covers only the next composite.
    asked.clear();
    assertEquals(ThrottlingResponse.DISCARDED,
                 new CompositeThrottlingPolicy(new ThrottlingPolicy[] {delayed, discarded, accepted}).throttle(event));
    // Delayed and discarded were asked; the discard ended the loop before accepted.
    assertEquals(2, asked.size());
  }

  /**
   * Notifications go through the context's notification manager to the listener registered in
   * startMule.
   */
  private IdWrappedThrottlingPolicy wrap(ThrottlingPolicy policy) {
    return new IdWrappedThrottlingPolicy(policy, muleContext.getNotificationManager(), 7, "client-id-enforcement");
  }

  /**
   * Checks count and order exactly, and id 7 on each notification.
   */
  private void assertNotified(int... actions) {
    assertEquals(actions.length, notifications.size());
    for (int i = 0; i < actions.length; i++) {
      assertEquals(actions[i], notifications.get(i).getAction());
      assertEquals(Integer.valueOf(7), notifications.get(i).getPolicyId());
    }
  }

  /**
   * Its call log is thrown away.
   */
  private ThrottlingPolicy fixed(ThrottlingResponse response) {
    return recording(response, new ArrayList<ThrottlingResponse>());
  }

  /**
   * A caller's rate-limiting policy with a fixed verdict, as the gateway's policy engine hands one in.
   */
  private ThrottlingPolicy recording(final ThrottlingResponse response, final List<ThrottlingResponse> asked) {
    return new ThrottlingPolicy() {
      @Override
      public ThrottlingResponse throttle(MuleEvent event) {
        // Logged before returning, so a call counts even when its verdict ends the composite's
        // loop.
        asked.add(response);
        return response;
      }

      @Override
      public ThrottlingPolicyStatistics getStatistics() {
        return null;
      }

      @Override
      public void dispose() {
      }
    };
  }
}
