package app.login;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

import java.util.Collections;
import java.util.Set;

import builders.RetainedComponentBuilder;
import inject.DoubleCheck;
import inject.Provider;
import providers.ProviderFactory;

/**
 * Root component: owns one provider per binding id from 0 to 109 and hands itself to every
 * provider and builder it creates.
 */
public final class SingletonComponentImpl extends AppSingletonComponent {
    /**
     * Assigned first in the constructor, before any provider that was given this component exists.
     */
    public final ApplicationContextModule applicationContextModule;
    /**
     * Self-reference passed to builders so each is bound to this exact instance.
     */
    public final SingletonComponentImpl singletonComponentImpl = this;
    // Each provider field is named after the SwitchingProvider id it is created for.
    public final Provider applicationProvider;
    public final Provider provider1;
    public final Provider provideContextProvider;
    public final Provider provider3;
    public final Provider provider4;
    public final Provider provider6;
    public final Provider provider9;
    public final Provider provider8;
    public final Provider provider10;
    public final Provider provider11;
    public final Provider provider12;
    public final Provider provider7;
    public final Provider provider13;
    public final Provider provider14;
    public final Provider provider15;
    public final Provider provider16;
    public final Provider provider18;
    public final Provider provider19;
    public final Provider provider17;
    public final Provider provider20;
    public final Provider provider5;
    public final Provider provider24;
    public final Provider provider23;
    public final Provider provider22;
    public final Provider provider28;
    public final Provider provider31;
    public final Provider provider30;
    public final Provider provider32;
    public final Provider provider33;
    public final Provider provider29;
    public final Provider provider34;
    public final Provider provider35;
    public final Provider provider27;
    public final Provider provider26;
    public final Provider provider37;
    public final Provider provider36;
    public final Provider provider25;
    public final Provider provider38;
    public final Provider provider21;
    public final Provider provider39;
    public final Provider provider43;
    public final Provider provider42;
    public final Provider provider46;
    public final Provider provider45;
    public final Provider provider47;
    public final Provider provider44;
    public final Provider provider48;
    public final Provider provider49;
    public final Provider provider50;
    public final Provider provider52;
    public final Provider provider51;
    public final Provider provider53;
    public final Provider provider54;
    public final Provider provider55;
    public final Provider provider56;
    public final Provider provider59;
    public final Provider provider58;
    public final Provider provider60;
    public final Provider provider61;
    public final Provider provider57;
    public final Provider provider63;
    public final Provider provider62;
    public final Provider provider65;
    public final Provider provider66;
    public final Provider provider64;
    public final Provider provider67;
    public final Provider provider68;
    public final Provider provider69;
    public final Provider provider70;
    public final Provider provider72;
    public final Provider provider74;
    public final Provider provider73;
    public final Provider provider75;
    public final Provider provider71;
    public final Provider provider41;
    public final Provider provider40;
    public final Provider provider78;
    public final Provider provider77;
    public final Provider provider76;
    public final Provider provider80;
    public final Provider provider79;
    public final Provider provider81;
    public final Provider provider82;
    public final Provider provider83;
    public final Provider provider84;
    public final Provider provider85;
    public final Provider provider86;
    public final Provider provider88;
    public final Provider provider87;
    public final Provider provider90;
    public final Provider provider91;
    public final Provider provider89;
    public final Provider provider92;
    public final Provider provider93;
    public final Provider provider94;
    public final Provider provider96;
    public final Provider provider95;
    public final Provider provider97;
    public final Provider provider98;
    public final Provider provider100;
    public final Provider provider99;
    public final Provider provider102;
    public final Provider provider101;
    public final Provider provider103;
    public final Provider provider104;
    public final Provider provider106;
    public final Provider provider105;
    public final Provider provider107;
    public final Provider provider108;
    public final Provider provider109;

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
        // An empty set means no binding overrides the fragment getContext flag, so Hilt's default
        // applies.
        return Collections.emptySet();
    }

    /**
     * Each of the 110 ids, 0 to 109, is used exactly once. Two DoubleCheck wrappers around the
     * same id would cache two separate instances, so a duplicated id silently breaks sharing.
     */
    public SingletonComponentImpl(ApplicationContextModule applicationContextModule) {
        // Fields are final and assigned only here, so nothing should call get() on a provider
        // until the constructor returns; fields further down are still null before then.
        this.applicationContextModule = applicationContextModule;
        // Ids 0 to 20 and 22 to 24 come from ProviderFactory.create and are not wrapped in
        // DoubleCheck here.
        applicationProvider = ProviderFactory.create(this, 0);
        provider1 = ProviderFactory.create(this, 1);
        provideContextProvider = ProviderFactory.create(this, 2);
        provider3 = ProviderFactory.create(this, 3);
        provider4 = ProviderFactory.create(this, 4);
        // Assignment order is not numeric (9 before 8, 5 after 20); each field must still receive
        // the id its name carries.
        provider6 = ProviderFactory.create(this, 6);
        provider9 = ProviderFactory.create(this, 9);
        provider8 = ProviderFactory.create(this, 8);
        provider10 = ProviderFactory.create(this, 10);
        provider11 = ProviderFactory.create(this, 11);
        provider12 = ProviderFactory.create(this, 12);
        provider7 = ProviderFactory.create(this, 7);
        provider13 = ProviderFactory.create(this, 13);
        provider14 = ProviderFactory.create(this, 14);
        provider15 = ProviderFactory.create(this, 15);
        provider16 = ProviderFactory.create(this, 16);
        provider18 = ProviderFactory.create(this, 18);
        provider19 = ProviderFactory.create(this, 19);
        provider17 = ProviderFactory.create(this, 17);
        provider20 = ProviderFactory.create(this, 20);
        provider5 = ProviderFactory.create(this, 5);
        provider24 = ProviderFactory.create(this, 24);
        provider23 = ProviderFactory.create(this, 23);
        provider22 = ProviderFactory.create(this, 22);
        // 28 is the only id between 25 and 39 left unwrapped.
        provider28 = ProviderFactory.create(this, 28);
        // Ids wrapped in DoubleCheck build their instance on the first get() and return that same
        // object afterwards, making them single per component.
        provider31 = DoubleCheck.provider(new SwitchingProvider(this, 31));
        provider30 = DoubleCheck.provider(new SwitchingProvider(this, 30));
        provider32 = DoubleCheck.provider(new SwitchingProvider(this, 32));
        provider33 = DoubleCheck.provider(new SwitchingProvider(this, 33));
        provider29 = DoubleCheck.provider(new SwitchingProvider(this, 29));
        provider34 = DoubleCheck.provider(new SwitchingProvider(this, 34));
        provider35 = DoubleCheck.provider(new SwitchingProvider(this, 35));
        provider27 = DoubleCheck.provider(new SwitchingProvider(this, 27));
        provider26 = DoubleCheck.provider(new SwitchingProvider(this, 26));
        provider37 = DoubleCheck.provider(new SwitchingProvider(this, 37));
        provider36 = DoubleCheck.provider(new SwitchingProvider(this, 36));
        provider25 = DoubleCheck.provider(new SwitchingProvider(this, 25));
        provider38 = DoubleCheck.provider(new SwitchingProvider(this, 38));
        // 21 is cached through DoubleCheck even though the neighbouring ids 20 and 22 to 24 are
        // not.
        provider21 = DoubleCheck.provider(new SwitchingProvider(this, 21));
        provider39 = DoubleCheck.provider(new SwitchingProvider(this, 39));
        provider43 = DoubleCheck.provider(new SwitchingProvider(this, 43));
        provider42 = DoubleCheck.provider(new SwitchingProvider(this, 42));
        provider46 = DoubleCheck.provider(new SwitchingProvider(this, 46));
        provider45 = DoubleCheck.provider(new SwitchingProvider(this, 45));
        provider47 = DoubleCheck.provider(new SwitchingProvider(this, 47));
        provider44 = DoubleCheck.provider(new SwitchingProvider(this, 44));
        provider48 = DoubleCheck.provider(new SwitchingProvider(this, 48));
        provider49 = DoubleCheck.provider(new SwitchingProvider(this, 49));
        provider50 = DoubleCheck.provider(new SwitchingProvider(this, 50));
        provider52 = DoubleCheck.provider(new SwitchingProvider(this, 52));
        // 51 sits between cached ids 50 and 52 but is created uncached, like 53 to 69.
        provider51 = ProviderFactory.create(this, 51);
        provider53 = ProviderFactory.create(this, 53);
        provider54 = ProviderFactory.create(this, 54);
        provider55 = ProviderFactory.create(this, 55);
        provider56 = ProviderFactory.create(this, 56);
        provider59 = ProviderFactory.create(this, 59);
        provider58 = ProviderFactory.create(this, 58);
        provider60 = ProviderFactory.create(this, 60);
        provider61 = ProviderFactory.create(this, 61);
        provider57 = ProviderFactory.create(this, 57);
        provider63 = ProviderFactory.create(this, 63);
        provider62 = ProviderFactory.create(this, 62);
        provider65 = ProviderFactory.create(this, 65);
        provider66 = ProviderFactory.create(this, 66);
        provider64 = ProviderFactory.create(this, 64);
        provider67 = ProviderFactory.create(this, 67);
        provider68 = ProviderFactory.create(this, 68);
        provider69 = ProviderFactory.create(this, 69);
        // 70 is the only cached id among 53 to 75.
        provider70 = DoubleCheck.provider(new SwitchingProvider(this, 70));
        provider72 = ProviderFactory.create(this, 72);
        provider74 = ProviderFactory.create(this, 74);
        provider73 = ProviderFactory.create(this, 73);
        provider75 = ProviderFactory.create(this, 75);
        provider71 = ProviderFactory.create(this, 71);
        // 40 and 41 are cached here, after 75, rather than alongside 39 and 42.
        provider41 = DoubleCheck.provider(new SwitchingProvider(this, 41));
        provider40 = DoubleCheck.provider(new SwitchingProvider(this, 40));
        // 76 to 98 are all cached.
        provider78 = DoubleCheck.provider(new SwitchingProvider(this, 78));
        provider77 = DoubleCheck.provider(new SwitchingProvider(this, 77));
        provider76 = DoubleCheck.provider(new SwitchingProvider(this, 76));
        provider80 = DoubleCheck.provider(new SwitchingProvider(this, 80));
        provider79 = DoubleCheck.provider(new SwitchingProvider(this, 79));
        provider81 = DoubleCheck.provider(new SwitchingProvider(this, 81));
        provider82 = DoubleCheck.provider(new SwitchingProvider(this, 82));
        provider83 = DoubleCheck.provider(new SwitchingProvider(this, 83));
        provider84 = DoubleCheck.provider(new SwitchingProvider(this, 84));
        provider85 = DoubleCheck.provider(new SwitchingProvider(this, 85));
        provider86 = DoubleCheck.provider(new SwitchingProvider(this, 86));
        provider88 = DoubleCheck.provider(new SwitchingProvider(this, 88));
        provider87 = DoubleCheck.provider(new SwitchingProvider(this, 87));
        provider90 = DoubleCheck.provider(new SwitchingProvider(this, 90));
        provider91 = DoubleCheck.provider(new SwitchingProvider(this, 91));
        provider89 = DoubleCheck.provider(new SwitchingProvider(this, 89));
        provider92 = DoubleCheck.provider(new SwitchingProvider(this, 92));
        provider93 = DoubleCheck.provider(new SwitchingProvider(this, 93));
        provider94 = DoubleCheck.provider(new SwitchingProvider(this, 94));
        provider96 = DoubleCheck.provider(new SwitchingProvider(this, 96));
        provider95 = DoubleCheck.provider(new SwitchingProvider(this, 95));
        provider97 = DoubleCheck.provider(new SwitchingProvider(this, 97));
        provider98 = DoubleCheck.provider(new SwitchingProvider(this, 98));
        // 99 to 109 close the list, none cached. In total 51 ids are DoubleCheck-wrapped and 59
        // are not.
        provider100 = ProviderFactory.create(this, 100);
        provider99 = ProviderFactory.create(this, 99);
        provider102 = ProviderFactory.create(this, 102);
        provider101 = ProviderFactory.create(this, 101);
        provider103 = ProviderFactory.create(this, 103);
        provider104 = ProviderFactory.create(this, 104);
        provider106 = ProviderFactory.create(this, 106);
        provider105 = ProviderFactory.create(this, 105);
        provider107 = ProviderFactory.create(this, 107);
        provider108 = ProviderFactory.create(this, 108);
        provider109 = ProviderFactory.create(this, 109);
    }

    @Override
    public final ActivityRetainedComponentBuilder retainedComponentBuilder() {
        // A new builder per call, bound to this component.
        return new RetainedComponentBuilder(singletonComponentImpl);
    }

    @Override
    public final ServiceComponentBuilder serviceComponentBuilder() {
        SingletonComponentImpl singletonComponent = this.singletonComponentImpl;
        // A fresh builder per call; its a_4 field is set to this component before it is returned,
        // so no caller gets it unset.
        com.amap.api.col._3nsl.O_2 builder = new com.amap.api.col._3nsl.O_2();
        builder.a_4 = singletonComponent;
        return builder;
    }
}
