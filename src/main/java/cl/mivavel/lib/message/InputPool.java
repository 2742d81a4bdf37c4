/*
 * Supplies a single shared, thread-safe Kryo pool of Input objects that keeps at most 200 idle
 * instances through soft references.
 */
package cl.mivavel.lib.message;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.util.Pool;

final class InputPool extends Pool<Input>
{
	private InputPool()
	{
		super( true, true, 200 );
	}

	private static final InputPool INSTANCE = new InputPool();

	static InputPool getInstance()
	{
		return INSTANCE;
	}

	@Override
	protected final Input create()
	{
		return new Input();
	}
}
