/*
 * Tests MessageFacade in both directions without a broker. Messages built by createContentMessage
 * or createNotifyMessage have their properties and body wrapped in a Delivery and are read back
 * through fetchPayload and fetchAuthentication. Tokens are HS256 JWTs for subject alice signed
 * with SECRET, so a token signed with another string must fail. The tests also fix the AMQP
 * properties the facade sets: the X-Request-ID and Authorization headers, delivery mode 2, and an
 * expiration string only for a positive TTL.
 */
package com.bralera.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.bralera.jwt.util.CustomUserDetails;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Delivery;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.Authentication;

import reactor.rabbitmq.OutboundMessage;

class MessageFacadeTest {

    private static final String SECRET = "test-secret";

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * ttl is a nullable Integer so expires() can give null, 0 or a positive value; validate checks
     * only id, so Order(null, 5) is the invalid case.
     */
    record Order(String id, Integer ttl) implements MessagePayload, Expirable {
        public boolean validate() {
            return id != null;
        }

        public Integer expires() {
            return ttl;
        }
    }

    /**
     * Implements NotifyMessage but not Expirable, covering the notify path and the branch with no
     * expiration.
     */
    record Note(String text) implements NotifyMessage {
    }

    private static String token(String secret) {
        return JWT.create().withSubject("alice").sign(Algorithm.HMAC256(secret));
    }

    private static Delivery delivery(AMQP.BasicProperties properties, byte[] body) {
        // The envelope is left null, so no exchange, routing key or delivery tag reaches the read
        // side here.
        return new Delivery(null, properties, body);
    }

    private static Delivery delivery(OutboundMessage message) {
        return delivery(message.getProperties(), message.getBody());
    }

    @Test
    void createContentMessageCarriesBodyHeadersPersistenceAndTtl() throws Exception {
        final String token = token(SECRET);
        final OutboundMessage message = MessageFacade.createContentMessage("ex", "key",
                new Order("A1", 30000), objectMapper, token, "req-1");
        assertEquals("ex", message.getExchange());
        assertEquals("key", message.getRoutingKey());
        // Jackson writes record components in declaration order, which gives exactly this JSON.
        assertEquals("{\"id\":\"A1\",\"ttl\":30000}", new String(message.getBody()));
        // Map.equals ignores order but requires exactly these two entries, so no extra header may
        // appear.
        assertEquals(Map.of("X-Request-ID", "req-1", "Authorization", token), message.getProperties().getHeaders());
        // AMQP delivery mode 2 marks the message persistent.
        assertEquals(2, message.getProperties().getDeliveryMode());
        assertEquals("30000", message.getProperties().getExpiration());
    }

    @Test
    void createNotifyMessageWithoutTokenWritesNullAuthorization() throws Exception {
        final OutboundMessage message = MessageFacade.createNotifyMessage("ex", "key",
                new Note("hi"), objectMapper, "req-2");
        assertEquals("{\"text\":\"hi\"}", new String(message.getBody()));
        final Map<String, Object> headers = message.getProperties().getHeaders();
        assertEquals("req-2", headers.get("X-Request-ID"));
        // containsKey tells a header that is present with a null value apart from one that is
        // absent.
        assertTrue(headers.containsKey("Authorization"));
        assertNull(headers.get("Authorization"));
        assertEquals(2, message.getProperties().getDeliveryMode());
        // Note is not Expirable, so no expiration is set.
        assertNull(message.getProperties().getExpiration());
    }

    @Test
    void fetchPayloadReadsTypedBody() throws Exception {
        // This overload takes no token argument; the body still reads back as an equal record.
        final OutboundMessage message = MessageFacade.createContentMessage("ex", "key",
                new Order("A1", 5), objectMapper, "req-3");
        assertEquals(new Order("A1", 5), MessageFacade.fetchPayload(delivery(message), objectMapper, Order.class));
    }

    @Test
    void fetchAuthenticationUnpacksTokenWithRawTokenAndRequestId() throws Exception {
        final String token = token(SECRET);
        final Authentication authentication = MessageFacade.fetchAuthentication(
                delivery(MessageFacade.basicProperties("req-4", token), new byte[0]), SECRET);
        assertEquals("alice", authentication.getName());
        assertTrue(authentication.isAuthenticated());
        final CustomUserDetails details = (CustomUserDetails) authentication.getDetails();
        // The details carry the raw token string that was sent.
        assertEquals(token, details.getAccessToken());
        assertEquals("req-4", details.getRequestId());
    }

    @Test
    void noExpirationUnlessExpirableWithPositiveTtl() throws Exception {
        // Three cases: a type that is not Expirable, a null ttl and a zero ttl; the content's
        // toString labels a failure.
        for (Object content : new Object[]{new Note("n"), new Order("A1", null), new Order("A1", 0)}) {
            assertNull(MessageFacade.createContentMessage("ex", "key", content, objectMapper, "r")
                    .getProperties().getExpiration(), content.toString());
        }
    }

    @Test
    void unwritableBodyFailsWithRequestIdPrefix() {
        // Jackson cannot write a plain Object with no properties, so serialization fails and the
        // error message must begin with the request id.
        final CustomQueueException e = assertThrows(CustomQueueException.class,
                () -> MessageFacade.createContentMessage("ex", "key", new Object(), objectMapper, "req-5"));
        assertTrue(e.getMessage().startsWith("req-5"), e.getMessage());
    }

    @Test
    void fetchPayloadGivesNullForNullDeliveryAndInvalidPayload() throws Exception {
        assertNull(MessageFacade.fetchPayload(null, objectMapper, Order.class));
        final OutboundMessage invalid = MessageFacade.createContentMessage("ex", "key",
                new Order(null, 5), objectMapper, "r");
        // Order(null, 5) serializes fine but fails validate, so fetchPayload returns null instead
        // of throwing.
        assertNull(MessageFacade.fetchPayload(delivery(invalid), objectMapper, Order.class));
    }

    @Test
    void fetchPayloadRejectsMalformedBody() {
        // Malformed JSON throws, unlike a well-formed but invalid payload, which gives null.
        assertThrows(CustomQueueException.class, () -> MessageFacade.fetchPayload(
                delivery(MessageFacade.basicProperties("r", null), "{not json".getBytes()), objectMapper, Order.class));
    }

    @Test
    void fetchAuthenticationGivesNullWithoutDeliveryOrAuthorization() throws Exception {
        assertNull(MessageFacade.fetchAuthentication(null, SECRET));
        // A headers map without Authorization yields null rather than an exception.
        assertNull(MessageFacade.fetchAuthentication(
                delivery(MessageFacade.basicProperties("r", null), new byte[0]), SECRET));
    }

    @Test
    void fetchAuthenticationGivesRandomRequestIdWhenHeaderMissing() throws Exception {
        final Authentication authentication = MessageFacade.fetchAuthentication(
                delivery(MessageFacade.basicProperties(null, token(SECRET)), new byte[0]), SECRET);
        // UUID.fromString throws unless the generated request id parses as a UUID, so no assertion
        // is needed.
        UUID.fromString(((CustomUserDetails) authentication.getDetails()).getRequestId());
    }

    @Test
    void fetchAuthenticationRejectsForeignSignatureAndMissingHeaders() {
        assertThrows(CustomQueueException.class, () -> MessageFacade.fetchAuthentication(
                delivery(MessageFacade.basicProperties("r", token("other-secret")), new byte[0]), SECRET));
        // Properties with no headers map at all throw, whereas a map that only lacks Authorization
        // gives null, as the test above shows.
        assertThrows(CustomQueueException.class, () -> MessageFacade.fetchAuthentication(
                delivery(new AMQP.BasicProperties(), new byte[0]), SECRET));
    }
}
