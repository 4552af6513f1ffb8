/*
 * Adds no members; types a Chattable usable as a message's context party.
 */
package zentera.application.chat.messages;

public interface ContextualizableJid extends Chattable {

}
