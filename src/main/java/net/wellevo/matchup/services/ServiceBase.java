/*
 * Base for services: Init and Finalize stay abstract, and Destroy gets an empty default.
 */
package net.wellevo.matchup.services;

public abstract class ServiceBase implements IServiceBase {

	public ServiceBase() {

	}

	@Override
	public abstract void Init();

	@Override
	public void Destroy() {

	}

	@Override
	public abstract void Finalize();
}
