// Stand-in for DataFixerUpper's Type: only named, as the data-fixer type a BlockEntityType may carry (always null here).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
