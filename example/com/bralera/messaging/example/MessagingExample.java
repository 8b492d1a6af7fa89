/*
 * Runs one message round trip in memory. It signs an HS256 JWT for subject alice with a ROLE_USER
 * authority, and has MessageFacade build a message for exchange orders and routing key
 * order.created carrying an OrderCreated, the token and request-42. It then wraps that message's
 * properties and body in the Delivery a consumer would get. That delivery is read twice, once for
 * the typed payload and once for the Authentication, which needs the signing secret.
 */
package com.bralera.messaging.example;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.bralera.jwt.util.CustomUserDetails;
import com.bralera.messaging.Expirable;
import com.bralera.messaging.MessageFacade;
import com.bralera.messaging.MessagePayload;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.Envelope;

import java.util.List;

import org.springframework.security.core.Authentication;

import reactor.rabbitmq.OutboundMessage;

/**
 * A service sends a signed, expiring message; the broker's part is played by handing the
 * message's properties and body on as the Delivery a consumer receives. No server is started.
 */
public class MessagingExample {

    /**
     * validate needs a non-null id and a positive quantity, so ("A-17", 3) passes; the tests show
     * an invalid payload comes back from fetchPayload as null.
     */
    public record OrderCreated(String orderId, int quantity) implements MessagePayload, Expirable {

        @Override
        public boolean validate() {
            return orderId != null && quantity > 0;
        }

        @Override
        public Integer expires() {
            // The tests expect this value as the expiration property "30000", the per-message TTL
            // in milliseconds that main prints.
            return 30000;
        }
    }

    public static void main(String[] args) throws Exception {
        final String secret = "example-secret";
        final ObjectMapper objectMapper = new ObjectMapper();
        final String token = JWT.create()
                .withSubject("alice")
                .withClaim("authorities", List.of("ROLE_USER"))
                .sign(Algorithm.HMAC256(secret));

        final OutboundMessage message = MessageFacade.createContentMessage("orders", "order.created",
                new OrderCreated("A-17", 3), objectMapper, token, "request-42");

        // Delivery tag 1 and redeliver false only fill the Envelope; no channel exists to
        // acknowledge it.
        final Delivery delivery = new Delivery(
                new Envelope(1, false, message.getExchange(), message.getRoutingKey()),
                message.getProperties(), message.getBody());

        final OrderCreated payload = MessageFacade.fetchPayload(delivery, objectMapper, OrderCreated.class);
        final Authentication authentication = MessageFacade.fetchAuthentication(delivery, secret);
        // The cast relies on fetchAuthentication setting CustomUserDetails as details, as the
        // tests also assume.
        final CustomUserDetails details = (CustomUserDetails) authentication.getDetails();
        System.out.println("payload: " + payload);
        System.out.println("user: " + authentication.getName() + " " + authentication.getAuthorities());
        System.out.println("request id: " + details.getRequestId());
        System.out.println("expiration: " + delivery.getProperties().getExpiration() + " ms");
    }
}
