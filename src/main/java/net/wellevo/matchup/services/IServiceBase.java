/*
 * Lifecycle contract whose Init and Finalize ServiceProvider calls on services.
 */
package net.wellevo.matchup.services;

public interface IServiceBase {

	void Init();
	void Destroy();
	void Finalize();
}
