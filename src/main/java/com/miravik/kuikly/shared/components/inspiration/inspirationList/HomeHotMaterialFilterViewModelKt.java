package com.miravik.kuikly.shared.components.inspiration.inspirationList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

/**
 * 热门素材筛选相关的辅助函数。
 */
public abstract class HomeHotMaterialFilterViewModelKt {

    /**
     * 将筛选种子列表映射为 id 集合。
     */
    static final Set mapToSet(List<HotMaterialFilterSeed> seeds) {
        // Presizes the list to the seed count, or 10 when the size isn't known.
        Collection ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(
                seeds, 10));
        Iterator iterator = seeds.iterator();

        while (iterator.hasNext()) {
            HotMaterialFilterSeed seed = (HotMaterialFilterSeed) iterator.next();
            ids.add(seed.getId());
        }

        // Duplicate ids collapse into one entry; an empty seed list yields an empty set.
        return CollectionsKt.toSet((Iterable) ids);
    }

}
