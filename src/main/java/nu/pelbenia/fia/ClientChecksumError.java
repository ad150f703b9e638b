package nu.pelbenia.fia;

/**
 * Exception thrown when game state doesn't match between game clients. 
 */
public class ClientChecksumError extends BadClientException
{
}
