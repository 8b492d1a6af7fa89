/*
 * Converts between RabbitMQ deliveries and application objects, and builds outgoing messages for
 * reactor-rabbitmq. On the inbound side, fetchAuthentication reads the request-id and
 * authorization headers and turns the token into an Authentication, while fetchPayload
 * deserializes the body with Jackson and applies MessagePayload validation. On the outbound side,
 * both create methods serialize the object through makePayload and attach properties from
 * basicProperties, adding a TTL when the object implements Expirable. All methods are static and
 * keep no state, and failures from reading, unpacking or serializing surface as
 * CustomQueueException.
 */
package com.bralera.messaging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Delivery;
import com.bralera.jwt.JwtUnpacker;
import com.bralera.jwt.authentication.BaseAuthenticationToken;
import com.bralera.jwt.util.CustomUserDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.security.core.Authentication;

import reactor.rabbitmq.OutboundMessage;
import reactor.util.annotation.Nullable;

/**
 * Common service methods for mq.
 */
public class MessageFacade {

    /**
     * Header key for the correlation id. basicProperties writes it and fetchAuthentication reads
     * it, so both sides must use this exact string.
     */
    private static final String X_REQUEST_ID_HEADER_NAME = "X-Request-ID";

    /**
     * Header key for the raw token string. On the inbound side its value is passed unchanged to
     * JwtUnpacker.
     */
    private static final String AUTHORIZATION_HEADER_NAME = "Authorization";

    /**
     * Returns null for a null delivery and also when no Authorization header is present, so
     * callers must treat null as unauthenticated rather than as an error. Any exception raised
     * while reading the headers or unpacking the token is wrapped in CustomQueueException.
     */
    @Nullable
    public static Authentication fetchAuthentication(Delivery delivery,
                                                     String secretKey) throws CustomQueueException {
        if (delivery == null) {
            return null;
        }
        BaseAuthenticationToken baseAuthenticationToken = null;
        try {
            final AMQP.BasicProperties basicProperties = delivery.getProperties();
            final Map<String, Object> headers = basicProperties.getHeaders();
            Object requestIdHeaderValue = headers.get(X_REQUEST_ID_HEADER_NAME);
            // When the sender set no request id, a fresh random UUID is used, so the user details
            // still carry an id for tracing.
            final String requestId = requestIdHeaderValue != null ? requestIdHeaderValue.toString() : UUID.randomUUID().toString();
            Object authenticationHeaderValue = headers.get(AUTHORIZATION_HEADER_NAME);
            if (authenticationHeaderValue != null) {
                final String authenticationToken = authenticationHeaderValue.toString();
                baseAuthenticationToken = JwtUnpacker.fetchBaseAuthentication(authenticationToken, secretKey);
                final Object userDetails = baseAuthenticationToken.getDetails();
                // Only CustomUserDetails receive the original token string and the request id; any
                // other details object is returned as unpacked.
                if (userDetails instanceof CustomUserDetails customUserDetails) {
                    customUserDetails.setAccessToken(authenticationToken);
                    customUserDetails.setRequestId(requestId);
                }
            }
            return baseAuthenticationToken;
        } catch (Exception e) {
            throw new CustomQueueException("General queue error: ", e);
        }
    }

    /**
     * Returns null for a null delivery, or when the decoded object implements MessagePayload and
     * validate() returns false, so an invalid body and a missing delivery look the same to
     * callers. Jackson errors are wrapped in CustomQueueException.
     */
    @Nullable
    public static <R> R fetchPayload(Delivery delivery,
                                     ObjectMapper objectMapper,
                                     Class<R> clazz) throws CustomQueueException {
        if (delivery == null) {
            return null;
        }
        try {
            R payload = objectMapper.readValue(delivery.getBody(), clazz);
            if (payload instanceof MessagePayload messagePayload
                    && !messagePayload.validate()) {
                payload = null;
            }
            return payload;
        } catch (Exception e) {
            throw new CustomQueueException("General queue error: ", e);
        }
    }

    /**
     * Overload without a token: it passes null, so the Authorization header is still added to the
     * map, but with a null value.
     */
    public static <C> OutboundMessage createContentMessage(String targetExchange,
                                                           String targetRoutingKey,
                                                           C content,
                                                           ObjectMapper objectMapper,
                                                           String requestId) throws CustomQueueException {
        return createContentMessage(targetExchange, targetRoutingKey, content, objectMapper, null, requestId);
    }

    /**
     * Serializes before building the properties, so a serialization failure throws before any
     * message is created. Expirable content gets its expires() value as the TTL; for example,
     * expires() returning 30000 yields expiration "30000".
     */
    public static <C> OutboundMessage createContentMessage(String targetExchange,
                                                           String targetRoutingKey,
                                                           C content,
                                                           ObjectMapper objectMapper,
                                                           String authenticationToken,
                                                           String requestId) throws CustomQueueException {
        final byte[] payload = makePayload(requestId, content, objectMapper);
        if (content instanceof Expirable expirable) {
            return new OutboundMessage(targetExchange,
                    targetRoutingKey,
                    basicProperties(requestId, authenticationToken, expirable.expires()),
                    payload);
        } else {
            return new OutboundMessage(targetExchange,
                    targetRoutingKey,
                    basicProperties(requestId, authenticationToken),
                    payload);
        }
    }


    /**
     * Like the content overload, this passes a null token through to the full variant.
     */
    public static <N> OutboundMessage createNotifyMessage(String targetExchange,
                                                          String targetRoutingKey,
                                                          N notification,
                                                          ObjectMapper objectMapper,
                                                          String requestId) throws CustomQueueException {
        return createNotifyMessage(targetExchange, targetRoutingKey, notification, objectMapper, null, requestId);
    }

    /**
     * Behaves the same as createContentMessage; only the parameter name differs, and no
     * NotifyMessage type check is made.
     */
    public static <N> OutboundMessage createNotifyMessage(String targetExchange,
                                                          String targetRoutingKey,
                                                          N notification,
                                                          ObjectMapper objectMapper,
                                                          String authenticationToken,
                                                          String requestId) throws CustomQueueException {
        final byte[] payload = makePayload(requestId, notification, objectMapper);
        if (notification instanceof Expirable expirable) {
            return new OutboundMessage(targetExchange,
                    targetRoutingKey,
                    basicProperties(requestId, authenticationToken, expirable.expires()),
                    payload);
        } else {
            return new OutboundMessage(targetExchange,
                    targetRoutingKey,
                    basicProperties(requestId, authenticationToken),
                    payload);
        }
    }

    /**
     * The error message is prefixed with the request id, so a serialization failure can be matched
     * to its request.
     */
    private static <T> byte[] makePayload(String requestId, T data, ObjectMapper objectMapper) throws CustomQueueException {
        try {
            return objectMapper.writeValueAsBytes(data);
        } catch (Exception e) {
            throw new CustomQueueException(requestId + ": error while make paylod: ", e);
        }
    }

    public static AMQP.BasicProperties basicProperties(String requestId, String authenticationToken) {
        return basicProperties(requestId, authenticationToken, null);
    }

    /**
     * Both headers are always put in the map, even when their values are null. deliveryMode 2
     * marks the message as persistent in AMQP.
     */
    public static AMQP.BasicProperties basicProperties(String requestId, String authenticationToken, Integer expiration) {
        final Map<String, Object> headers = new HashMap<>();
        headers.put(X_REQUEST_ID_HEADER_NAME, requestId);
        headers.put(AUTHORIZATION_HEADER_NAME, authenticationToken);
        final AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder()
                .headers(headers)
                .deliveryMode(2);
        // A null, zero or negative expiration leaves the TTL unset. AMQP takes the expiration as a
        // string of milliseconds, hence String.valueOf.
        if (expiration != null && expiration > 0) {
            builder.expiration(String.valueOf(expiration));
        }
        return builder.build();
    }

}
